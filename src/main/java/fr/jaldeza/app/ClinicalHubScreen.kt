/*
 * Draws the clinical examination screen, in one of two modes chosen by sectionId. With no theme
 * matching sectionId it shows the hub: vigilance and guidance panels, the physical-exam button and
 * one button per theme. With a matching theme it shows that theme's fields, each read from and
 * written back to the bilan through onBilanChange, and it can switch in place to the focused
 * questionnaire. All navigation goes out as route strings through onModuleClick. Guidance
 * dismissals and alert ratings live in secure preferences under a per-case key, so they survive
 * leaving and reopening the hub.
 */
package fr.jaldeza.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Clinical help is not part of the Play distribution: PlayAccessUi refuses its keys there.
private val clinicalHelpAllowed: Boolean get() = !BuildConfig.PLAY_DISTRIBUTION

/**
 * The clinical hub: vigilance alerts, one guidance question at a time and the examination themes;
 * with a section it shows that theme's questions ("examen:<id>", "allergies").
 */
@Composable
fun ClinicalHubScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onPhysicalExamClick: () -> Unit,
    onModuleClick: (String) -> Unit,
    sectionId: String?,
) {
    // The preferences are passed to both panels, which read and write their per-case keys there.
    val prefs = securePrefs(LocalContext.current)
    // A null or unknown sectionId finds no theme and falls back to the hub rather than failing.
    val theme = clinicalThemes.firstOrNull { it.id == sectionId }
    if (theme == null) {
        FormScreen("EXAMEN CLINIQUE", "Vigilances, questions d'orientation et thèmes d'examen", onBack, onBack, "RETOUR À L'ACCUEIL") {
            // Outside that distribution both panels are skipped; the physical-exam and theme
            // buttons stay.
            if (clinicalHelpAllowed) {
                VigilancePanel(bilan, clinicalVigilanceAlerts(bilan), prefs, onBilanChange, onModuleClick)
                GuidancePanel(bilan, null, prefs, onModuleClick)
            }
            Button(onClick = onPhysicalExamClick, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Text("EXAMEN PHYSIQUE / TRAUMATISME")
            }
            Text("THÈMES D'EXAMEN", color = uiMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            clinicalThemes.forEach { item ->
                OutlinedButton(onClick = { onModuleClick("examen:${item.id}") }, modifier = Modifier.fillMaxWidth()) {
                    Text(item.title)
                }
            }
        }
        // Stops here so the theme form below is not also drawn under the hub.
        return
    }
    // Keyed by theme id, so opening another theme starts back on its form, not on the
    // questionnaire.
    var focused by remember(theme.id) { mutableStateOf(false) }
    if (focused) {
        // Leaving the questionnaire only clears the flag, which returns to this theme's form
        // without any navigation.
        FocusedPathologyScreen(bilan, theme.id, onBilanChange, { focused = false }, onModuleClick)
        return
    }
    // Both back actions send the bare "examen" route to onModuleClick.
    val backToThemes = { onModuleClick("examen") }
    FormScreen(theme.title.uppercase(), "Renseigner uniquement ce qui est constaté ou rapporté", backToThemes, backToThemes, "RETOUR AUX THÈMES") {
        if (clinicalHelpAllowed) {
            // Only the alerts whose route points at this theme are shown here; the hub shows them
            // all.
            VigilancePanel(bilan, clinicalVigilanceAlerts(bilan).filter { it.route == "examen:${theme.id}" }, prefs, onBilanChange, onModuleClick)
            GuidancePanel(bilan, theme.id, prefs, onModuleClick)
        }
        theme.fields.forEach { item ->
            if (item.options.isEmpty()) {
                // Free-text fields are written back on every change and shown with at least two
                // lines.
                Field(item.label, item.read(bilan), { onBilanChange(item.write(bilan, it)) }, minLines = 2)
            } else {
                // Choosing the selected option again clears it.
                ChoiceGroup(item.label, item.options, item.read(bilan).ifEmpty { null }) { option ->
                    onBilanChange(item.write(bilan, if (item.read(bilan) == option) "" else option))
                }
            }
        }
        // The questionnaire button appears only when a focused pathology shares this theme's id.
        if (focusedPathologies.any { it.id == theme.id }) {
            OutlinedButton(onClick = { focused = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                Text("QUESTIONNAIRE CIBLÉ")
            }
        }
    }
}

/** The alert cards; the bilan read by the ECG answer is always the newest one. */
@Composable
private fun VigilancePanel(
    bilan: BilanData,
    alerts: List<ClinicalVigilanceAlert>,
    prefs: SharedPreferences,
    onBilanChange: (BilanData) -> Unit,
    onNavigate: (String) -> Unit,
) {
    // With no alert nothing is drawn, not even the heading.
    if (alerts.isEmpty()) return
    // The ECG answer copies the bilan current when the answer is given, so a change made after the
    // card was composed is not overwritten.
    val latest by rememberUpdatedState(bilan)
    val caseKey = alertRatingCaseKey(bilan)
    // Rated keys are loaded from preferences once per case key; another case reloads them, and
    // every card of the case shares this one state.
    val rated = remember(caseKey) { mutableStateOf(storedAlertRatingKeys(prefs, caseKey)) }
    Text("VIGILANCES", color = uiMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    alerts.forEach { alert ->
        val color = if (alert.level == ClinicalVigilanceLevel.RED) uiRed else uiOrange
        Card(
            colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.12f)),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each card gets the shared rating state, the preferences and the case key, plus a
            // flag telling it whether clinical help is allowed.
            AlertCardContent(
                alert, uiText, uiMuted, { answer -> onBilanChange(latest.copy(ecgRealisationPossible = answer)) },
                bilan, color, onNavigate, clinicalHelpAllowed, rated, prefs, caseKey
            ).run { Content() }
        }
    }
}

/**
 * One guidance question at a time. The set of dismissed questions is kept per case, so a question
 * set aside stays aside when the hub reopens.
 */
@Composable
private fun GuidancePanel(bilan: BilanData, theme: String?, prefs: SharedPreferences, onNavigate: (String) -> Unit) {
    // Kept as a State and passed on, so the button actions read the bilan current at the moment of
    // the tap.
    val latest = rememberUpdatedState(bilan)
    // This string is both the preferences key and the remember key, so each case has its own
    // dismissed set.
    val caseKey = "guidance_dismissed_${alertRatingCaseKey(bilan)}"
    val dismissed: MutableState<Set<String>> = remember(caseKey) {
        // The stored set is copied with toSet, so the state never holds the instance that
        // getStringSet returned.
        mutableStateOf(prefs.getStringSet(caseKey, null).orEmpty().toSet())
    }
    // A confirmed question hides until the bilan changes.
    val visible = remember(bilan) { mutableStateOf(true) }
    // The first prompt whose "question|route" key is not in the dismissed set is shown; when every
    // prompt is dismissed, or there is none, the panel draws nothing.
    val prompt = adaptiveContextPrompts(bilan, theme)
        .firstOrNull { it.question + "|" + it.route !in dismissed.value } ?: return
    // visible is remembered per bilan value, so any edit to the bilan makes a hidden question show
    // again.
    if (!visible.value) return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("QUESTION D'ORIENTATION", color = uiMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(prompt.question, color = uiText, fontWeight = FontWeight.Bold)
            Text(prompt.hint, color = uiMuted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label classes are called, not passed as content: a class cannot stand in for a
                // composable lambda at run time.
                Button(onClick = GuidanceConfirmAndNavigate(bilan, prompt, prefs, null, onNavigate, latest, visible)) {
                    GuidanceConfirmButtonLabel(prompt).invoke(this)
                }
                // A prompt with a blank action key gets the "later" action, which only needs the
                // dismissed set and its key; otherwise the dismiss action also receives the bilan,
                // the latest state and the visibility flag.
                OutlinedButton(
                    onClick = if (prompt.actionKey.isBlank()) GuidanceLaterAction(prompt, prefs, caseKey, dismissed)
                    else GuidanceDismissAction(bilan, prompt, prefs, null, caseKey, latest, visible, dismissed)
                ) { GuidanceDismissButtonLabel(prompt).invoke(this) }
            }
        }
    }
}
