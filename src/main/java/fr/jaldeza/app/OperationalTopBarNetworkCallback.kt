package fr.jaldeza.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableIntState

// Bumps the refresh counter on every connectivity event so the top bar recomposes.
class OperationalTopBarNetworkCallback(
    private val networkRefresh: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        networkRefresh.intValue += 1
    }

    override fun onLost(network: Network) {
        networkRefresh.intValue += 1
    }

    /**
     * Capability updates also bump the counter, so one connection can raise it several times; only
     * the change matters.
     */
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        networkRefresh.intValue += 1
    }
}
