// Stand-in for the target that the K2.b_2 callback checks.
package l4

class h_2
