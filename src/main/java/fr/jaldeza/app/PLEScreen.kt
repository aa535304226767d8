package fr.jaldeza.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The PLET: event, medical history, allergies and treatments, typed here or dispatched from a
 * pasted or dictated synthesis (the Synthèse tab, committed by onAddPle).
 */
@Composable
fun PLEScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onAddPle: (BilanData, SynthesisDispatch) -> SynthesisResult,
) {
    var showSynthesis by remember { mutableStateOf(false) }
    // The pasted text survives a switch of tab, not a new mission.
    val input = remember(bilan.missionTrackingId) { PletSynthesisInput() }
    FormScreen("PLET", "Événement, passé médical, allergies et traitements", onBack, onNext, "SUIVANT : TS") {
        PletSynthesisTabs(showSynthesis) { showSynthesis = it }
        if (showSynthesis) {
            PletSynthesisPanel(bilan, input, onAddPle)
        } else {
            Field("Événement", bilan.pleEvenement, { onBilanChange(bilan.copy(pleEvenement = it)) }, minLines = 4)
            Field("Passé médical", bilan.plePasseMedical, { onBilanChange(bilan.copy(plePasseMedical = it)) }, minLines = 3)
            Field("Allergies", bilan.allergies, { onBilanChange(bilan.copy(allergies = it)) }, minLines = 2)
            Field("Traitements", bilan.pleTraitements, { onBilanChange(bilan.copy(pleTraitements = it)) }, minLines = 3)
            Field("Médicament pris / administré", bilan.pleMedicationPrise, { onBilanChange(bilan.copy(pleMedicationPrise = it)) })
            Field("Heure de la prise", bilan.pleMedicationHeure, { onBilanChange(bilan.copy(pleMedicationHeure = it)) })
            Field("Dernière prise alimentaire", bilan.pleDernierePrise, { onBilanChange(bilan.copy(pleDernierePrise = it)) })
        }
    }
}

/** Same rule as the reviews: an open, present patient's mission only. */
fun canDispatchSynthesis(b: BilanData): Boolean =
    b.missionTrackingId.isNotBlank() && !b.bilanCloture && !b.patientAbsentActif

/** The bilan with each section's lines appended to its PLET field, repeats left out. */
private fun withSynthesis(b: BilanData, synthesis: SynthesisDispatch): BilanData {
    fun lines(vararg sections: SynthesisSection) = sections.flatMap { synthesis.lines(it) }
    return b.copy(
        pleEvenement = appendSynthesisLines(b.pleEvenement, lines(SynthesisSection.EVENT)),
        plePasseMedical = appendSynthesisLines(
            b.plePasseMedical, lines(SynthesisSection.PATHOLOGY, SynthesisSection.HISTORY, SynthesisSection.SURGERY)
        ),
        allergies = appendSynthesisLines(b.allergies, lines(SynthesisSection.ALLERGY)),
        pleTraitements = appendSynthesisLines(
            b.pleTraitements,
            lines(SynthesisSection.USUAL_TREATMENT, SynthesisSection.TEMPORARY_TREATMENT, SynthesisSection.TREATMENT)
        ),
    )
}

/**
 * Adds a dispatched synthesis to the bilan it was prepared on. Nothing is written when the shown
 * bilan changed meanwhile, when nothing was recognised or new, or when the save fails.
 */
fun commitPletSynthesis(
    expected: BilanData,
    current: () -> BilanData,
    persist: (BilanData) -> Boolean,
    synthesis: SynthesisDispatch,
): SynthesisResult {
    if (current() != expected) return SynthesisResult.DOSSIER_CHANGED
    if (synthesis.entries.values.all { it.isEmpty() }) return SynthesisResult.UNRECOGNIZED
    val candidate = withSynthesis(expected, synthesis)
    if (candidate == expected) return SynthesisResult.NO_CHANGE
    return if (persist(candidate)) SynthesisResult.ADDED else SynthesisResult.SAVE_FAILED
}

private const val FIELD_TRACE_KEY = "internal.field.trace.v1"

/**
 * after, with one trace event listing every text field that changed from before: when, from what
 * source and by which crew, so an imported value can be told from a typed one.
 */
fun recordFieldChanges(before: BilanData, after: BilanData, source: String, idAmbu: String): BilanData {
    val changes = JSONArray()
    BilanData::class.java.declaredFields.filter { it.type == String::class.java }.forEach { field ->
        field.isAccessible = true
        val old = field.get(before) as String?
        val new = field.get(after) as String?
        if (old != new) changes.put(JSONObject().put("field", field.name).put("before", old.orEmpty()).put("after", new.orEmpty()))
    }
    if (changes.length() == 0) return after
    val log = runCatching { JSONArray(after.dataOrigins?.get(FIELD_TRACE_KEY) ?: "[]") }.getOrElse { JSONArray() }
    log.put(
        JSONObject().put("id", UUID.randomUUID().toString()).put("at", currentDateTime())
            .put("source", source).put("actor", idAmbu).put("changes", changes)
    )
    return after.copy(dataOrigins = after.dataOrigins.orEmpty() + (FIELD_TRACE_KEY to log.toString()))
}
