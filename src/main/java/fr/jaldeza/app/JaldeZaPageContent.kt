/*
 * Builds the page shell for the current screen. It picks a background brush from the effective
 * theme id and assembles a chrome block: the top bar, plus update, theme-preview and
 * tablet-activation banners driven by the passed MutableState holders. It lays everything out in a
 * full-size column padded for safe-drawing and IME insets. The chrome is drawn directly above the
 * content only for routes without a whole-page header; otherwise it is handed down through
 * LocalScrollablePageHeader. Banner and top-bar callbacks write back into those state holders,
 * which triggers recomposition.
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
internal fun JaldeZaPageContent(
    effectiveTheme: AmbuThemeDefinition,
    effectiveThemeConfig: AmbuThemeConfig,
    currentScreen: MutableState<String>,
    bilan: MutableState<BilanData>,
    context: Context,
    lastChronologyStep: MutableState<InterventionChronologyStep>,
    lastChronologyAdvanceAt: MutableLongState,
    draftAutosaveArmed: MutableState<Boolean>,
    activeService: MutableState<ActiveAmbuService>,
    appSecurePrefs: SharedPreferences,
    tabletActivated: MutableState<Boolean>,
    availableUpdate: MutableState<AvailableAppUpdate?>,
    updateDownloadInProgress: MutableState<Boolean>,
    previewThemeConfig: MutableState<AmbuThemeConfig?>,
    appliedThemeConfig: MutableState<AmbuThemeConfig>,
    showTabletActivationDialog: MutableState<Boolean>,
    scoresEnabled: Boolean
) {
    // Theme ids not listed fall to the else branch, a linear gradient with uiSurface at both ends,
    // which paints as a solid fill.
    val pageBrush = when (effectiveTheme.id) {
        "spatial-medical" -> Brush.radialGradient(
            colors = listOf(
                Color(0xFF0B2D3E),
                uiSurface,
                Color(0xFF010407)
            ),
            center = Offset(670f, 390f),
            radius = 1050f
        )
        "ambulance-100" -> Brush.verticalGradient(
            listOf(Color(0xFFF8FCFF), uiSurface)
        )
        "urgence-nuit" -> Brush.verticalGradient(
            listOf(Color(0xFF091827), uiSurface)
        )
        "passerelle-medicale" -> {
            // With reduced motion the beacon alpha stays fixed at 0.16, inside the animated range
            // of 0.10 to 0.28.
            val beaconAlpha = if (effectiveThemeConfig.reducedMotion) {
                0.16f
            } else {
                // The transition exists only while this branch is composed, so switching
                // reducedMotion or the theme drops its state and the pulse restarts when the
                // branch returns.
                val beacon = rememberInfiniteTransition(label = "passerelle-beacons")
                // Reading .value here recomposes this function on each animation frame of the
                // 1,600 ms reverse cycle, rebuilding the brush with the new alpha.
                beacon.animateFloat(
                    initialValue = 0.10f,
                    targetValue = 0.28f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1_600, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "passerelle-beacon-alpha"
                ).value
            }
            // The tinted edges fade into uiSurface by 18% of the width from the left and from 78%
            // to the right edge, so the middle 60% is plain surface.
            Brush.horizontalGradient(
                0.00f to Color(0xFF29D9FF).copy(alpha = beaconAlpha),
                0.18f to uiSurface,
                0.78f to uiSurface,
                1.00f to Color(0xFF4B91C5).copy(alpha = beaconAlpha)
            )
        }
        else -> Brush.linearGradient(
            listOf(uiSurface, uiSurface)
        )
    }

    // Computed once per composition from the current route; it decides below where the chrome is
    // drawn.
    val wholePageHeaderRoute = wholePageHeaderRoute(currentScreen.value)
    // A lambda that is not invoked here, so the same chrome can be called in the column or passed
    // through the composition local.
    val pageChrome: @Composable () -> Unit = {
        OperationalTopBar(
            bilan = bilan.value,
            currentScreen = currentScreen.value,
            onBack = { currentScreen.value = "" },
            onSelect = { currentScreen.value = it },
            onQuickAction = {
                onOperationalTopBarAction(
                    context,
                    bilan,
                    lastChronologyStep,
                    lastChronologyAdvanceAt,
                    draftAutosaveArmed,
                    activeService,
                    appSecurePrefs,
                    currentScreen
                )
            }
        )

        val pendingUpdate = availableUpdate.value
        if (pendingUpdate != null) {
            // The onUpdate callback captures the local pendingUpdate, so it uses the non-null
            // update seen at composition time.
            AppUpdateBanner(
                update = pendingUpdate,
                isDownloading = updateDownloadInProgress.value,
                onUpdate = {
                    startAppUpdate(context, pendingUpdate, updateDownloadInProgress, bilan)
                }
            )
        }

        val previewTheme = previewThemeConfig.value
        if (previewTheme != null) {
            // Resolves the preview's theme id into a full definition for the banner to display.
            val previewDefinition = ambuThemeDefinition(previewTheme.themeId)
            // canApply is false when the applied config has lockedByAdmin set. Dismissing clears
            // the preview state, which removes this banner on the next recomposition.
            ThemePreviewBanner(
                definition = previewDefinition,
                canApply = !appliedThemeConfig.value.lockedByAdmin,
                onApply = {
                    applyThemePreview(previewTheme, appSecurePrefs, appliedThemeConfig, previewThemeConfig)
                },
                onDismiss = { previewThemeConfig.value = null }
            )
        }

        if (!tabletActivated.value) {
            // Shown while the tablet is not activated; tapping it only sets the flag that requests
            // the activation dialog.
            TabletActivationBanner(
                onActivate = { showTabletActivationDialog.value = true }
            )
        }
    }

    // Both paddings come before background, so the brush fills the inset-padded area rather than
    // the space behind system bars or the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .background(pageBrush),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Non-header routes get the chrome here, and the provider below then passes null.
        if (!wholePageHeaderRoute) pageChrome()
        // Routes with a whole-page header draw the chrome inside their own scrollable header.
        CompositionLocalProvider(
            LocalScrollablePageHeader provides if (wholePageHeaderRoute) pageChrome else null
        ) {
            // JaldeZaContent receives the column scope and returns a composable lambda, which is
            // invoked at once with the trailing ().
            JaldeZaContent(
                this,
                currentScreen,
                context,
                scoresEnabled,
                bilan,
                draftAutosaveArmed,
                activeService,
                appSecurePrefs,
                appliedThemeConfig,
                previewThemeConfig
            )()
        }
    }
}
