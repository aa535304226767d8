/*
 * Lets the user pick an XML aECG file and shows a technical summary of the signal it contains. A
 * generation captured from the draft fence at launch is checked again after the picker returns and
 * after the background read, so results for a draft that has since changed are dropped. While a
 * pick is pending or a read is running, the button stays disabled.
 */
package fr.jaldeza.app

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EcgAcquiredSignalPanel(
    bilan: BilanData,
    fence: DraftWriteFence,
) {
    // Nothing is shown for a closed report, a missing or blank mission tracking id, or an absent
    // patient.
    if (bilan.bilanCloture || bilan.missionTrackingId.isNullOrBlank() || getPatientAbsentActif(bilan)) return
    // When the owner key or the captured fence value changes, every remembered state in the picker
    // is discarded and rebuilt empty.
    key(ecgReviewOwnerKey(bilan), fence.capture()) { EcgAcquiredSignalPicker(fence) }
}

@Composable
private fun EcgAcquiredSignalPicker(fence: DraftWriteFence) {
    // Uses the application context, so the background read holds no reference to the activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val decimalFormat = remember {
        // A French locale gives a decimal comma, with up to six decimals and no trailing zeros:
        // 500.25 prints as "500,25" and 500.0 as "500".
        DecimalFormat("0.######", DecimalFormatSymbols(Locale.FRANCE))
    }
    val xmlPicker = remember { LocalEcgXmlPicker() }
    // Non-null only between a launch and its result, which is what keeps the button disabled.
    val sourceGeneration = remember { mutableStateOf<Long?>(null) }
    val signal = remember { mutableStateOf<AcquiredEcgSignal?>(null) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val picker = rememberLauncherForActivityResult(xmlPicker) { uri ->
        val generation = sourceGeneration.value
        // Cleared before any check, so a dropped result still re-enables the button.
        sourceGeneration.value = null
        // Results are dropped once the draft generation captured at launch is no longer current.
        if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT || generation == null || !fence.isCurrent(generation)) return@rememberLauncherForActivityResult
        busy.value = true
        scope.launch {
            try {
                val imported = withContext(Dispatchers.IO) {
                    // A null stream throws here and ends in the generic failure branch, and use
                    // closes the stream after reading.
                    requireNotNull(context.contentResolver.openInputStream(uri)).use(::readAcquiredEcg)
                }
                // Checked again because the draft may have moved on during the read.
                if (fence.isCurrent(generation)) signal.value = imported
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so a cancelled scope is not reported as an unusable
                // file.
                throw cancelled
            } catch (_: Exception) {
                if (fence.isCurrent(generation)) notice.value = "Signal non exploitable ici. Choisissez un XML aECG avec une série de rythme simultanée, une cadence et des unités explicites (2 Mio maximum)."
            } finally { busy.value = false }
        }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = {
            signal.value = null; notice.value = ""; sourceGeneration.value = fence.capture()
            try { picker.launch(arrayOf("application/xml", "text/xml")) } catch (_: ActivityNotFoundException) { sourceGeneration.value = null; notice.value = "Le sélecteur de fichier est indisponible." }
        }, enabled = !busy.value && sourceGeneration.value == null, modifier = Modifier.fillMaxWidth()) {
            Text(if (busy.value) "Lecture du signal…" else "Vérifier un signal numérique · XML aECG")
        }
        if (notice.value.isNotEmpty()) Text(notice.value, color = uiMuted)
        signal.value?.also { report ->
            Text("Contrôle technique du fichier sélectionné", color = uiText)
            Text("${decimalFormat.format(report.sampleRateHz)} Hz · ${report.samplesPerLead} échantillons par dérivation · ${decimalFormat.format(report.firstToLastSeconds)} s entre premier et dernier points.", color = uiText)
            report.leads.forEach { lead ->
                val range = if (lead.minMv == lead.maxMv) "signal constant" else "${decimalFormat.format(lead.minMv)} à ${decimalFormat.format(lead.maxMv)} mV"
                Text("${lead.name} · $range", color = uiText)
            }
            Text("Vérifiez le patient et la source sur le fichier d’origine. Ces données techniques restent hors du bilan. Aucune interprétation du rythme.", color = uiMuted)
            OutlinedButton(onClick = { signal.value = null }) { Text("Fermer") }
        }
    }
}
