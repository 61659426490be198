// Stand-in for the executors' permits and timed executor.
package concurrency

import java.util.concurrent.Semaphore

open class Permit

class SemaphorePermit(val semaphore: Semaphore) : Permit()

class TimedExecutor {
    var lastRunTime = 0L
}
