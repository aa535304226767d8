package fr.jaldeza.app

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The crew's display settings. The first four fields are copied positionally by the gallery's
 * apply actions, so their order must not change.
 */
data class AmbuThemeConfig(
    val themeId: String = DEFAULT_AMBU_THEME_ID,
    val textScale: Float = 1f,
    val highContrast: Boolean = false,
    val reducedMotion: Boolean = false,
    val lockedByAdmin: Boolean = false,
)

/** One theme of the gallery; [dark] chooses the light or dark palette of the Material widgets. */
data class AmbuThemeDefinition(
    val id: String,
    val name: String,
    val description: String,
    val dark: Boolean,
)

internal const val DEFAULT_AMBU_THEME_ID = "ambulance-100"

// The page background and the vital rail recognise these four ids.
internal val ambuThemeDefinitions = listOf(
    AmbuThemeDefinition("ambulance-100", "Ambulance 100", "Clair, lisible en plein jour.", dark = false),
    AmbuThemeDefinition("urgence-nuit", "Urgence nuit", "Sombre, pour les interventions de nuit.", dark = true),
    AmbuThemeDefinition("spatial-medical", "Spatial médical", "Sombre, avec le rail des constantes.", dark = true),
    AmbuThemeDefinition("passerelle-medicale", "Passerelle médicale", "Sombre, balises animées et rail des constantes.", dark = true),
)

/** An id saved by another version of the app falls back to the default theme. */
internal fun ambuThemeDefinition(id: String): AmbuThemeDefinition =
    ambuThemeDefinitions.firstOrNull { it.id == id } ?: ambuThemeDefinitions.first()

private const val AMBU_THEME_KEY = "ambu_theme_config_v1"

/** commit, not apply: the caller shows the theme as applied only once it is really stored. */
internal fun saveAmbuThemeConfig(prefs: SharedPreferences, config: AmbuThemeConfig): Boolean =
    prefs.edit().putString(
        AMBU_THEME_KEY,
        JSONObject()
            .put("themeId", config.themeId)
            .put("textScale", config.textScale.toDouble())
            .put("highContrast", config.highContrast)
            .put("reducedMotion", config.reducedMotion)
            .put("lockedByAdmin", config.lockedByAdmin)
            .toString()
    ).commit()

/** Missing or unreadable settings give the default theme rather than blocking the start. */
internal fun loadAmbuThemeConfig(prefs: SharedPreferences): AmbuThemeConfig {
    val json = prefs.getString(AMBU_THEME_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: return AmbuThemeConfig()
    val defaults = AmbuThemeConfig()
    return AmbuThemeConfig(
        themeId = ambuThemeDefinition(json.optString("themeId", defaults.themeId)).id,
        textScale = json.optDouble("textScale", defaults.textScale.toDouble()).toFloat().coerceIn(1f, 1.3f),
        highContrast = json.optBoolean("highContrast", defaults.highContrast),
        reducedMotion = json.optBoolean("reducedMotion", defaults.reducedMotion),
        lockedByAdmin = json.optBoolean("lockedByAdmin", defaults.lockedByAdmin),
    )
}
