// Stand-in for a gate that a semaphore guards.
package sync

class Gate(val semaphore: java.util.concurrent.Semaphore)
