// Stand-in for the connectivity-listener library: reports ConnectivityManager's connectivity to DroidListeners.
package com.droidnet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Connectivity = ConnectivityManager's active network is connected. A listener gets the current
 * state synchronously when added (all listeners do if it differs from the last reported one); afterwards every CONNECTIVITY_ACTION broadcast (state re-read)
 * and every default-network callback (onAvailable = true, onLost = false) reports the new state
 * to all listeners, on the main thread, when it differs from the last reported one.
 */
class DroidNet private constructor(private val context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<DroidListener>()
    private var lastReported: Boolean? = null
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            report(isConnected())
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = reportOnMain(true)
        override fun onLost(network: Network) = reportOnMain(false)
    }

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    fun addInternetConnectivityListener(listener: DroidListener?) {
        if (listener == null || listener in listeners) return
        listeners.add(listener)
        if (!registered) startWatching()
        val connected = isConnected()
        if (connected != lastReported) report(connected) else listener.onInternetConnectivityChanged(connected)
    }

    fun removeInternetConnectivityChangeListener(listener: DroidListener?) {
        listeners.remove(listener)
        if (listeners.isEmpty()) stopWatching()
    }

    private fun reportOnMain(connected: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) report(connected)
        else mainHandler.post { report(connected) }
    }

    private fun report(connected: Boolean) {
        if (connected == lastReported) return
        lastReported = connected
        listeners.toList().forEach { it.onInternetConnectivityChanged(connected) }
    }

    @Suppress("DEPRECATION")
    private fun startWatching() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        if (Build.VERSION.SDK_INT >= 26) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback, mainHandler)
        }
        registered = true
    }

    private fun stopWatching() {
        if (!registered) return
        context.unregisterReceiver(receiver)
        if (Build.VERSION.SDK_INT >= 26) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        registered = false
        lastReported = null
    }

    companion object {
        private var instance: DroidNet? = null

        /** Creates the instance for the application context (again, if the application changed). */
        @JvmStatic
        fun init(context: Context): DroidNet {
            val app = context.applicationContext ?: context
            val current = instance
            if (current != null && current.context === app) return current
            // A previous application (a new test) may have dropped its registrations already.
            current?.let { it.listeners.clear(); runCatching { it.stopWatching() } }
            return DroidNet(app).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): DroidNet =
            instance ?: throw IllegalStateException("DroidNet.init(Context) must be called first")
    }
}
