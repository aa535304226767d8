/*
 * Renders the page chrome: the operational top bar, a vital rail for two themes, and banners for
 * an available update, a theme preview and tablet activation. Shared MutableState holders come in
 * through the constructor and are handed to small action classes, so each callback writes back to
 * the same state this composable reads. Each banner appears only while its state value calls for
 * it. Reading those values inside the composable makes Compose recompose the chrome when they
 * change.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PageChromeContent(
    private val currentScreenState: MutableState<String>,
    private val effectiveTheme: AmbuThemeDefinition,
    private val effectiveThemeConfig: AmbuThemeConfig,
    private val bilanState: MutableState<BilanData>,
    private val context: Context,
    private val draftGeneration: Long,
    private val activeServiceState: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
    private val tabletActivatedState: MutableState<Boolean>,
    private val playAccessUiState: MutableState<PlayAccessUi?>,
    private val availableUpdateState: MutableState<AvailableAppUpdate?>,
    private val updateDownloadInProgressState: MutableState<Boolean>,
    private val activeDraftGenerationState: MutableState<Long>,
    private val showDraftDialogState: MutableState<Boolean>,
    private val previewThemeConfigState: MutableState<AmbuThemeConfig?>,
    private val appliedThemeConfigState: MutableState<AmbuThemeConfig>,
    private val showTabletActivationDialogState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read once so the top bar gets a single snapshot of the bilan for this composition.
        val bilan = bilanState.value
        OperationalTopBar(
            bilan = bilan,
            onMenu = OpenAccueilScreen(currentScreenState),
            onScreenChange = SetCurrentScreen(currentScreenState),
            onChronologyStep = ChronologyStepAction(
                context,
                bilanState,
                draftGeneration,
                activeServiceState,
                appSecurePrefs,
                currentScreenState
            )
        )
        // The rail appears only for these two theme ids, and its motion follows the config's
        // reduced-motion flag.
        if (effectiveTheme.id == "passerelle-medicale" || effectiveTheme.id == "spatial-medical") {
            SpaceBridgeVitalRail(reducedMotion = effectiveThemeConfig.reducedMotion)
        }

        // Shown only while an update is known. The click action keeps this same update object even
        // if the state later changes.
        availableUpdateState.value?.let { update ->
            AppUpdateBanner(
                update = update,
                inProgress = updateDownloadInProgressState.value,
                onClick = UpdateBannerAction(
                    context = context,
                    update = update,
                    updateDownloadInProgressState = updateDownloadInProgressState,
                    bilanState = bilanState,
                    activeDraftGenerationState = activeDraftGenerationState,
                    showDraftDialogState = showDraftDialogState
                )
            )
        }
        // A non-null preview means a theme is being tried. Apply is disabled while the applied
        // config is locked by an admin, and dismiss clears the preview, which removes this banner.
        previewThemeConfigState.value?.let { preview ->
            ThemePreviewBanner(
                theme = ambuThemeDefinition(preview.themeId),
                canApply = !appliedThemeConfigState.value.lockedByAdmin,
                onApply = { ApplyThemeConfig(appSecurePrefs, appliedThemeConfigState, previewThemeConfigState)(preview) },
                onDismiss = ThemeDismissAction(previewThemeConfigState)
            )
        }
        // Shown until the tablet is activated. The click only opens the activation dialog.
        if (!tabletActivatedState.value) {
            TabletActivationBanner(onClick = TabletActivationAction(showTabletActivationDialogState))
        }
    }
}
