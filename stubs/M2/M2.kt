// Stand-in for the value that K2.b_2 callbacks receive.
package M2

class n_2
