package fr.jaldeza.app

import android.content.Context

/**
 * Whether this tablet may use a server-side feature (Bureau sending, RASSUR copy): outside Play
 * the server's own switch decides, on Play the subscription must also allow the key.
 */
internal fun operationalFeatureAllowed(context: Context, key: String): Boolean {
    val prefs = securePrefs(context)
    return distributionFeatureEnabled(
        BuildConfig.PLAY_DISTRIBUTION,
        serverFeatureEnabled(prefs, key),
        loadPlayAccessUi(prefs) ?: PlayAccessUi(),
        key,
    )
}
