package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Marks the tablet as activated, reloads playAccessUi from appSecurePrefs and closes the
 * activation dialog. Only after these three state writes does it call sendTabletHeartbeatSilently
 * with true.
 */
internal class TabletActivateAction(
    private val appSecurePrefs: SharedPreferences,
    private val context: Context,
    private val tabletActivated: MutableState<Boolean>,
    private val playAccessUi: MutableState<PlayAccessUi?>,
    private val showTabletActivationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        tabletActivated.value = true
        playAccessUi.value = loadPlayAccessUi(appSecurePrefs)
        showTabletActivationDialog.value = false
        sendTabletHeartbeatSilently(context, true)
    }
}
