// Stand-in for the connectivity-listener library: the callback told about connectivity changes.
package com.droidnet

/** Receives the current connectivity when registered and each change after that. */
fun interface DroidListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}
