/*
 * Increments a shared counter whenever a network becomes available, is lost or changes
 * capabilities, so readers of networkRefresh are invalidated.
 */
package fr.jaldeza.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableIntState

internal class OperationalNetworkCallback(
    private val networkRefresh: MutableIntState
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        networkRefresh.intValue += 1
    }

    override fun onLost(network: Network) {
        networkRefresh.intValue += 1
    }

    /**
     * Android can call this repeatedly for one network.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        networkRefresh.intValue += 1
    }
}
