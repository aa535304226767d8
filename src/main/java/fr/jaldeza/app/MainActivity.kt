package fr.jaldeza.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's only screen host: it owns the state every screen shares, applies the theme, and shows
 * the dialogs the page opens over any route.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { JaldeZaApp(this) }
    }
}

@Composable
private fun JaldeZaApp(context: Context) {
    val appSecurePrefs = remember { securePrefs(context) }
    // The draft saved at every edit is what a restart, or a crash, finds again.
    val recoveredDraft = remember { loadLocalDraft(context) }
    // Route and open dialogs survive a rotation; the bilan itself is reloaded from its draft.
    val currentScreen = rememberSaveable { mutableStateOf("accueil") }
    val bilan = remember { mutableStateOf(recoveredDraft ?: BilanData()) }
    val activeService = remember { mutableStateOf(loadActiveAmbuService(context)) }
    val appliedThemeConfig = remember { mutableStateOf(loadAmbuThemeConfig(appSecurePrefs)) }
    val previewThemeConfig = remember { mutableStateOf<AmbuThemeConfig?>(null) }
    val tabletActivated = remember { mutableStateOf(tabletCredentials(context) != null) }
    val playAccessUi = remember { mutableStateOf(loadPlayAccessUi(appSecurePrefs)) }
    val availableUpdate = remember { mutableStateOf<AvailableAppUpdate?>(null) }
    val updateDownloadInProgress = remember { mutableStateOf(false) }
    val activeDraftGeneration = remember { mutableStateOf(draftWriteFence.capture()) }
    // An empty bilan is not worth asking about; a filled one waits for the crew's choice, and
    // nothing autosaves it meanwhile.
    val showDraftDialog = rememberSaveable { mutableStateOf(recoveredDraft != null && !recoveredDraft.isEmptyBilan()) }
    val showTabletActivationDialog = rememberSaveable { mutableStateOf(false) }
    val showServicePrompt = rememberSaveable { mutableStateOf(activeService.value == null) }

    LaunchedEffect(Unit) {
        if (tabletActivated.value) sendTabletHeartbeatSilently(context, false)
        availableUpdate.value = withContext(Dispatchers.IO) { fetchAvailableAppUpdate() }
    }

    val effectiveThemeConfig = previewThemeConfig.value ?: appliedThemeConfig.value
    val effectiveTheme = ambuThemeDefinition(effectiveThemeConfig.themeId)
    // Outside Play only the server's switch counts; on Play the subscription must also allow it.
    val scoresEnabled = remember(playAccessUi.value) {
        distributionFeatureEnabled(
            BuildConfig.PLAY_DISTRIBUTION,
            serverFeatureEnabled(appSecurePrefs, "clinical_scores_entitled_v1"),
            playAccessUi.value ?: PlayAccessUi(),
            "clinical_scores_entitled_v1"
        )
    }
    AmbuTheme(effectiveTheme, effectiveThemeConfig) {
        JaldeZaAppPageContent(
            effectiveTheme, effectiveThemeConfig, currentScreen, bilan, context,
            activeDraftGeneration.value, activeService, appSecurePrefs, tabletActivated, playAccessUi,
            availableUpdate, updateDownloadInProgress, activeDraftGeneration, showDraftDialog,
            previewThemeConfig, appliedThemeConfig, showTabletActivationDialog, scoresEnabled
        )()
        if (showDraftDialog.value) {
            DraftRecoveryDialog(
                showDraftDialog,
                StartNewPatientAction(activeDraftGeneration, bilan, activeService, appSecurePrefs, context, currentScreen)
            )
        } else if (showServicePrompt.value) {
            AlertDialog(
                onDismissRequest = { showServicePrompt.value = false },
                title = { Text("AUCUN SERVICE ACTIF") },
                text = { Text("Renseignez le véhicule et l'équipage du jour : les bilans et la feuille de route les reprennent.") },
                confirmButton = { ServicePromptConfirmContent(showServicePrompt, currentScreen)() },
                dismissButton = { ServicePromptDismissContent(showServicePrompt)() }
            )
        }
        if (showTabletActivationDialog.value) {
            TabletActivationDialog(
                context,
                onActivated = TabletActivateAction(appSecurePrefs, context, tabletActivated, playAccessUi, showTabletActivationDialog),
                onDismiss = TabletActivationDismissAction(showTabletActivationDialog)
            )
        }
    }
}

/** Material palette of the theme, and the crew's text scale on top of the system's. */
@Composable
private fun AmbuTheme(theme: AmbuThemeDefinition, config: AmbuThemeConfig, content: @Composable () -> Unit) {
    val colors = when {
        theme.dark && config.highContrast -> darkColorScheme(onSurface = Color.White, onBackground = Color.White)
        theme.dark -> darkColorScheme()
        config.highContrast -> lightColorScheme(onSurface = Color.Black, onBackground = Color.Black)
        else -> lightColorScheme()
    }
    val density = LocalDensity.current
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * config.textScale)) {
            Surface(Modifier.fillMaxSize(), content = content)
        }
    }
}

/**
 * Asked once at start when a filled draft was found. Either way the draft stays among the saved
 * drafts; "Nouveau patient" only opens an empty bilan beside it.
 */
@Composable
private fun DraftRecoveryDialog(showDraftDialog: MutableState<Boolean>, startNewPatient: () -> Unit) {
    AlertDialog(
        // The choice is required: autosave stays off until it is made.
        onDismissRequest = {},
        title = { Text("BROUILLON RETROUVÉ") },
        text = { Text("Un bilan non terminé a été retrouvé sur cet appareil.") },
        confirmButton = {
            Button(onClick = { showDraftDialog.value = false }) { Text("REPRENDRE LE BILAN") }
        },
        dismissButton = {
            TextButton(onClick = {
                showDraftDialog.value = false
                startNewPatient()
            }) { Text("NOUVEAU PATIENT") }
        }
    )
}
