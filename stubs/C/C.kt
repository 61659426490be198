// Stand-in for Flutter's text-processing channel; [c] is its handler.
package C

class c_2(@JvmField var c: K4.a_2?)
