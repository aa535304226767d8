package fr.jaldeza.app

/**
 * A tablet's credential: its [deviceId] and bearer [token].
 */
data class TabletCredentials(val deviceId: String, val token: String)
