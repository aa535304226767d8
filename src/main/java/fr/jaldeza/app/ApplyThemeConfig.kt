/*
 * Handles a theme change by saving the new config first, then showing it and dropping any preview,
 * but only if the save works.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ApplyThemeConfig(
    private val appSecurePrefs: SharedPreferences,
    private val appliedThemeConfig: MutableState<AmbuThemeConfig>,
    private val previewThemeConfig: MutableState<AmbuThemeConfig?>,
) : (AmbuThemeConfig) -> Unit {
    override fun invoke(updated: AmbuThemeConfig) {
        // Short-circuit order matters: an admin lock skips the save entirely, and a failed save
        // leaves both states as they were.
        if (!appliedThemeConfig.value.lockedByAdmin && saveAmbuThemeConfig(appSecurePrefs, updated)) {
            appliedThemeConfig.value = updated
            previewThemeConfig.value = null
        }
    }
}
