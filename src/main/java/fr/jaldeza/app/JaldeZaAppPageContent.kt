/*
 * Renders the whole app page as a composable function object. It picks a background brush from the
 * theme id, and the brush alpha pulses for one theme. The page chrome built by PageChromeContent
 * is placed in one of two ways: above the content in a column, or handed to JaldeZaAppContent
 * through LocalScrollablePageHeader. The choice comes from wholePageHeaderRoute for the current
 * screen. The chrome and the content receive the same MutableState holders, so a write made by
 * either one is seen by the other when it recomposes.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal class JaldeZaAppPageContent(
    private val effectiveTheme: AmbuThemeDefinition,
    private val effectiveThemeConfig: AmbuThemeConfig,
    private val currentScreen: MutableState<String>,
    private val bilan: MutableState<BilanData>,
    private val context: Context,
    private val draftGeneration: Long,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val appSecurePrefs: SharedPreferences,
    private val tabletActivated: MutableState<Boolean>,
    private val playAccessUi: MutableState<PlayAccessUi?>,
    private val availableUpdate: MutableState<AvailableAppUpdate?>,
    private val updateDownloadInProgress: MutableState<Boolean>,
    private val activeDraftGeneration: MutableState<Long>,
    private val showDraftDialog: MutableState<Boolean>,
    private val previewThemeConfig: MutableState<AmbuThemeConfig?>,
    private val appliedThemeConfig: MutableState<AmbuThemeConfig>,
    private val showTabletActivationDialog: MutableState<Boolean>,
    private val scoresEnabled: Boolean
) : @Composable () -> Unit {
    /**
     * Reads currentScreen.value and, for one theme, the animated alpha during composition, so a
     * change to either one reruns this function.
     */
    @Composable
    override fun invoke() {
        // The infinite transition exists only while the theme is passerelle-medicale and
        // reducedMotion is off. The condition is checked on every recomposition, so a theme or
        // motion change adds the animation or drops it. The alpha runs from 0.10 to 0.28 in 1600
        // ms and then back, which makes a full cycle 3200 ms.
        val passerelleBeaconAlpha = if (effectiveTheme.id == "passerelle-medicale" && !effectiveThemeConfig.reducedMotion) {
            rememberInfiniteTransition(label = "passerelle-beacons").animateFloat(
                initialValue = 0.10f,
                targetValue = 0.28f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1600, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "passerelle-beacon-alpha"
            ).value
        } else {
            // The fixed alpha lies inside the animated range. Only the passerelle brush uses it,
            // in the reduced-motion case, and every other theme ignores it.
            0.16f
        }
        // Any unknown theme id gets a linear gradient whose two stops are both uiSurface, which
        // gives a flat fill. The radial gradient for spatial-medical uses a fixed center and
        // radius in pixels that do not scale with the screen. For passerelle-medicale, both edge
        // colours carry the beacon alpha and uiSurface fills the span from 0.18 to 0.78. That
        // leaves tinted bands covering 18% of the width on the left and 22% on the right.
        val pageBackgroundBrush = when (effectiveTheme.id) {
            "ambulance-100" -> Brush.verticalGradient(
                listOf(
                    Color(0xFFF8FCFF),
                    uiSurface
                )
            )
            "urgence-nuit" -> Brush.verticalGradient(
                listOf(
                    Color(0xFF091827),
                    uiSurface
                )
            )
            "spatial-medical" -> Brush.radialGradient(
                listOf(
                    Color(0xFF0B2D3E),
                    uiSurface,
                    Color(0xFF010407)
                ),
                center = Offset(670f, 390f),
                radius = 1050f
            )
            "passerelle-medicale" -> Brush.horizontalGradient(
                0f to Color(0xFF29D9FF).copy(alpha = passerelleBeaconAlpha),
                0.18f to uiSurface,
                0.78f to uiSurface,
                1f to Color(0xFFE42845).copy(alpha = passerelleBeaconAlpha)
            )
            else -> Brush.linearGradient(listOf(uiSurface, uiSurface))
        }
        // The route check runs again when currentScreen changes, so moving to another screen can
        // switch where the chrome is placed.
        val useWholePageScrollableHeader = wholePageHeaderRoute(currentScreen.value)
        // En mode en-tête pleine page, le chrome est fourni au contenu défilant au lieu d'être affiché au-dessus.
        val renderHeaderWithContent: (@Composable () -> Unit)? = if (useWholePageScrollableHeader) {
            // This lambda passes the same arguments as the direct call below.
            // PageChromeContent(...) builds a composable object, and the trailing () draws it
            // where the content invokes the lambda.
            @Composable {
                PageChromeContent(
                    currentScreenState = currentScreen,
                    effectiveTheme = effectiveTheme,
                    effectiveThemeConfig = effectiveThemeConfig,
                    bilanState = bilan,
                    context = context,
                    draftGeneration = draftGeneration,
                    activeServiceState = activeService,
                    appSecurePrefs = appSecurePrefs,
                    tabletActivatedState = tabletActivated,
                    playAccessUiState = playAccessUi,
                    availableUpdateState = availableUpdate,
                    updateDownloadInProgressState = updateDownloadInProgress,
                    activeDraftGenerationState = activeDraftGeneration,
                    showDraftDialogState = showDraftDialog,
                    previewThemeConfigState = previewThemeConfig,
                    appliedThemeConfigState = appliedThemeConfig,
                    showTabletActivationDialogState = showTabletActivationDialog
                )()
            }
        } else {
            // In column mode the local holds null, and the chrome is drawn directly at the top of
            // the column instead.
            null
        }
        // The safe-drawing and IME paddings come before background, so the brush fills only the
        // area inside the system-bar and keyboard insets.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .background(pageBackgroundBrush),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only one of the two placements draws the chrome, so it never appears twice on a
            // page.
            if (!useWholePageScrollableHeader) {
                PageChromeContent(
                    currentScreenState = currentScreen,
                    effectiveTheme = effectiveTheme,
                    effectiveThemeConfig = effectiveThemeConfig,
                    bilanState = bilan,
                    context = context,
                    draftGeneration = draftGeneration,
                    activeServiceState = activeService,
                    appSecurePrefs = appSecurePrefs,
                    tabletActivatedState = tabletActivated,
                    playAccessUiState = playAccessUi,
                    availableUpdateState = availableUpdate,
                    updateDownloadInProgressState = updateDownloadInProgress,
                    activeDraftGenerationState = activeDraftGeneration,
                    showDraftDialogState = showDraftDialog,
                    previewThemeConfigState = previewThemeConfig,
                    appliedThemeConfigState = appliedThemeConfig,
                    showTabletActivationDialogState = showTabletActivationDialog
                )()
            }
            // The header lambda, or null, is visible only to JaldeZaAppContent and the composables
            // it calls.
            CompositionLocalProvider(
                LocalScrollablePageHeader provides renderHeaderWithContent
            ) {
                // The content shares currentScreen, bilan, the draft and theme states with the
                // chrome, so changes such as a screen switch made in either one reach both.
                JaldeZaAppContent(
                    draftGeneration = draftGeneration,
                    currentScreen = currentScreen,
                    context = context,
                    scoresEnabled = scoresEnabled,
                    bilan = bilan,
                    activeService = activeService,
                    appSecurePrefs = appSecurePrefs,
                    appliedThemeConfig = appliedThemeConfig,
                    previewThemeConfig = previewThemeConfig,
                    showDraftDialog = showDraftDialog,
                    activeDraftGeneration = activeDraftGeneration
                )
            }
        }
    }
}
