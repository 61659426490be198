// Stand-in for the local-notifications plugin's permission-result callback.
package com.dexterous.flutterlocalnotifications

interface g_2 {
    fun p(granted: Boolean)
    fun s()
}
