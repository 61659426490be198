// Stand-in for the delegate that a PluginHandler of kind 7 keeps.
package t2

class a_2
