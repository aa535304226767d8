package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

private const val PLAY_ACCESS_KEY = "play_access_v1"

/**
 * Stores the access rights exactly as the server sent them; PlayAccessUi re-derives trial and
 * subscription ends from them at each read, so a stored right expires on its own.
 */
internal fun persistPlayAccess(context: Context, json: JSONObject) {
    check(securePrefs(context).edit().putString(PLAY_ACCESS_KEY, json.toString()).commit())
}

/** Null when the server never sent rights (tablet not activated) or they cannot be read. */
internal fun loadPlayAccessUi(prefs: SharedPreferences): PlayAccessUi? =
    storedPlayAccess(prefs)?.let { runCatching { PlayAccessUi.fromJson(it) }.getOrNull() }

/**
 * The server's own switch for a feature, sent with the rights as "features": { key: true }. No
 * rights, or a key the server did not list, means off.
 */
internal fun serverFeatureEnabled(prefs: SharedPreferences, key: String): Boolean =
    storedPlayAccess(prefs)?.optJSONObject("features")?.optBoolean(key, false) == true

private fun storedPlayAccess(prefs: SharedPreferences): JSONObject? =
    prefs.getString(PLAY_ACCESS_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
