package fr.jaldeza.app

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The IPv4 addresses to type on the PC-ECG500, one per active interface. Empty when the tablet has
 * no network, so the screen shows its "adresse Wi-Fi à vérifier" placeholder.
 */
@Suppress("UNUSED_PARAMETER")
fun localEcgReceiverAddresses(context: Context): List<String> = try {
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
        .mapNotNull { it.hostAddress }
        .distinct()
} catch (e: Exception) {
    // Some devices refuse to enumerate interfaces; the placeholder then asks to check the Wi-Fi.
    emptyList()
}
