package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/** Opens the PC-ECG500 reception settings; HideEcgSettingsAction closes them. */
internal class ShowEcgSettingsAction(
    private val showEcgSettings: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEcgSettings.value = true
    }
}
