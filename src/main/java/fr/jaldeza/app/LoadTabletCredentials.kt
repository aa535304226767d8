/*
 * Wraps tabletCredentials as a no-argument function that returns the device id and token as a
 * pair, or null when no credentials come back.
 */
package fr.jaldeza.app

import android.content.Context

internal class LoadTabletCredentials(
    private val context: Context
) : Function0<Pair<String, String>?> {
    override fun invoke(): Pair<String, String>? {
        val credentials = tabletCredentials(context)
        return if (credentials != null) {
            credentials.deviceId to credentials.token
        } else {
            null
        }
    }
}
