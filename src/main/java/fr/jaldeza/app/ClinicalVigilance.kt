package fr.jaldeza.app

import android.content.SharedPreferences
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * One vigilance alert of the clinical hub. reasons are the criteria read in the bilan; context
 * (history, treatments) is kept apart because it never raises an alert on its own.
 */
data class ClinicalVigilanceAlert(
    val module: String,
    val level: ClinicalVigilanceLevel,
    val title: String,
    val reasons: List<String>,
    val action: String,
    val route: String,
    val reference: ClinicalVigilanceReference? = null,
    val contextReasons: List<String> = emptyList(),
    // Criteria gathered when alerts are merged; empty means the reasons are the criteria.
    val triggerReasons: List<String> = emptyList(),
)

/** A question offered to complete the bilan; a blank actionKey asks for data only. */
data class ClinicalGuidancePrompt(
    val question: String,
    val hint: String,
    val route: String,
    val actionKey: String,
    val theme: String?,
)

private val diacritics = Regex("\\p{Mn}+")
private val horizontalSpaces = Regex("[ \\t\\u00A0]+")

/**
 * Lowercase text without accents, one line per part, so the clinical lexicons (written unaccented)
 * match whatever the crew typed.
 */
fun normalizedClinicalText(vararg parts: String): String =
    parts.filter { it.isNotBlank() }.joinToString("\n") { part ->
        Normalizer.normalize(part, Normalizer.Form.NFD).replace(diacritics, "")
            .replace('\u2019', '\'')
            .lowercase(Locale.ROOT)
            .replace(horizontalSpaces, " ")
            .trim()
    }

/** One label as a key (a plain function, so that it can be passed as `::normalizedClinicalText`). */
fun normalizedClinicalText(text: String): String = normalizedClinicalText(*arrayOf(text))

@JvmName("normalizedClinicalTextOf")
fun String.normalizedClinicalText(): String = fr.jaldeza.app.normalizedClinicalText(this)

/** True when one of the terms is stated as present (not denied, doubtful or about a relative). */
fun containsNonNegatedClinicalTerm(text: String, vararg terms: String): Boolean {
    val normalized = normalizedClinicalText(text)
    return terms.any { ClinicalTextEvidence.containsAffirmed(normalized, normalizedClinicalText(it)) }
}

@JvmName("containsNonNegatedClinicalTermIn")
fun String.containsNonNegatedClinicalTerm(vararg terms: String): Boolean =
    fr.jaldeza.app.containsNonNegatedClinicalTerm(this, *terms)

/** Letters, digits, '.', '-' and '_' only, so the text can name a file or a preference key. */
fun safeFileName(text: String): String =
    text.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(120).ifEmpty { "_" }

@JvmName("safeFileNameOf")
fun String.safeFileName(): String = fr.jaldeza.app.safeFileName(this)

// ---- Quality feedback: kept on the device, rule and module names only, never the patient. ----

private const val CLINICAL_FEEDBACK_KEY = "clinical_quality_feedback_v1"
private const val CLINICAL_FEEDBACK_LIMIT = 200

private fun appendClinicalFeedback(prefs: SharedPreferences, entry: JSONObject) {
    val log = runCatching { JSONArray(prefs.getString(CLINICAL_FEEDBACK_KEY, null) ?: "[]") }.getOrElse { JSONArray() }
    log.put(entry.put("at", currentDateTime()))
    // Only the newest entries are kept, so the log cannot grow without bound.
    val kept = JSONArray()
    for (index in maxOf(0, log.length() - CLINICAL_FEEDBACK_LIMIT) until log.length()) kept.put(log.get(index))
    prefs.edit().putString(CLINICAL_FEEDBACK_KEY, kept.toString()).apply()
}

fun recordAlertQualityFeedback(prefs: SharedPreferences, alert: ClinicalVigilanceAlert, useful: Boolean) =
    appendClinicalFeedback(
        prefs,
        JSONObject().put("kind", "alert").put("rule", alert.reference?.ruleId.orEmpty())
            .put("module", alert.module).put("title", alert.title).put("useful", useful)
    )

fun recordGuidanceFeedback(prefs: SharedPreferences, prompt: ClinicalGuidancePrompt, confirmed: Boolean) =
    appendClinicalFeedback(
        prefs,
        JSONObject().put("kind", "guidance").put("key", prompt.actionKey).put("route", prompt.route)
            .put("confirmed", confirmed)
    )

fun recordClinicalAudit(prefs: SharedPreferences, kind: String, key: String, outcome: String) =
    appendClinicalFeedback(prefs, JSONObject().put("kind", kind).put("key", key).put("outcome", outcome))

/** One rating per alert and case, under the same key the alert cards read back. */
fun saveAlertRatingForCase(prefs: SharedPreferences, key: String, rating: String, module: String, title: String, caseKey: String) {
    prefs.edit().putString("alert_rating_${caseKey}_$key", rating).apply()
    appendClinicalFeedback(
        prefs,
        JSONObject().put("kind", "alert_rating").put("module", module).put("title", title).put("rating", rating)
    )
}

/** Rating keys already stored for this case, so rated alerts stay rated when the hub reopens. */
internal fun storedAlertRatingKeys(prefs: SharedPreferences, caseKey: String): Set<String> =
    prefs.all.keys.filter { it.startsWith("alert_rating_${caseKey}_") }
        .map { it.removePrefix("alert_rating_${caseKey}_") }.toSet()

internal fun alertRatingCaseKey(b: BilanData): String = b.missionTrackingId.ifBlank { "sans_mission" }.safeFileName()

// ---- The vigilance rules of the hub. The free-text rules of AdditionalVigilanceAlerts join them. ----

/** Every vigilance alert for the bilan, red first; none while the patient is recorded absent. */
fun clinicalVigilanceAlerts(b: BilanData): List<ClinicalVigilanceAlert> {
    if (b.patientAbsentActif) return emptyList()
    return mergeAdditionalClinicalAlerts(baseVigilanceAlerts(b), additionalClinicalVigilanceAlerts(b))
        .sortedBy { it.level.ordinal }
}

private fun quoted(label: String, value: String) = "$label : « ${value.trim()} »"

private fun baseVigilanceAlerts(b: BilanData): List<ClinicalVigilanceAlert> = buildList {
    val history = normalizedClinicalText(b.antecedents, b.plePasseMedical)
    val treatments = normalizedClinicalText(b.traitements, b.pleTraitements, b.pleMedicationPrise)
    val episode = normalizedClinicalText(b.motif, originalEventForSummary(b))
    // Quotes show the crew's own wording; matching uses the normalized copies.
    val episodeQuote = listOf(b.motif, originalEventForSummary(b)).filter { it.isNotBlank() }.joinToString(" — ")
    val historyQuote = listOf(b.antecedents, b.plePasseMedical).filter { it.isNotBlank() }.joinToString(" — ")
    val treatmentQuote = listOf(b.traitements, b.pleTraitements, b.pleMedicationPrise).filter { it.isNotBlank() }.joinToString(" — ")

    // Vital signs: the same age-aware levels as the constantes screen colours.
    val vitals = listOf(
        Triple("FC", VitalReference.PULSE, b.fc),
        Triple("FR", VitalReference.RESPIRATORY_RATE, b.fr),
        Triple("SpO₂", VitalReference.OXYGEN_SATURATION, b.spo2),
        Triple("TA", VitalReference.SYSTOLIC_BLOOD_PRESSURE, b.tension),
        Triple("Température", VitalReference.TEMPERATURE, b.temperature),
    ).mapNotNull { (label, reference, value) ->
        vitalVisualAlertLevel(b, reference, value.takeIf { it.isNotBlank() })?.let { level -> level to quoted(label, value) }
    }
    if (vitals.isNotEmpty()) add(
        ClinicalVigilanceAlert(
            "Paramètres vitaux",
            if (vitals.any { it.first == ClinicalVigilanceLevel.RED }) ClinicalVigilanceLevel.RED else ClinicalVigilanceLevel.ORANGE,
            "Constante hors des valeurs de référence",
            vitals.map { it.second },
            "Contrôler la mesure, surveiller l'évolution et transmettre à la régulation médicale.",
            "constantes",
        )
    )

    systemicCirculationEvidence(b.pouls, b.perfusion).takeIf { it.isNotEmpty() }?.let { reasons ->
        add(
            ClinicalVigilanceAlert(
                "Circulation", ClinicalVigilanceLevel.RED, "Absence de circulation renseignée", reasons,
                "Vérifier immédiatement conscience et respiration ; en cas d'arrêt, débuter la réanimation et alerter la régulation.",
                "arret",
            )
        )
    }

    if (hasAffirmedImportantEffort(b.effortRespiratoire)) add(
        ClinicalVigilanceAlert(
            "Respiration", ClinicalVigilanceLevel.RED, "Effort respiratoire important", listOf(quoted("Effort respiratoire", b.effortRespiratoire)),
            "Installer le patient, surveiller SpO₂ et fréquence respiratoire, transmettre sans délai à la régulation.",
            "examen:respiration",
            contextReasons = listOfNotNull(quoted("Antécédents", historyQuote).takeIf {
                containsNonNegatedClinicalTerm(history, "bpco", "asthme", "insuffisance respiratoire")
            }),
        )
    )

    val bleeding = personRescueAssessment(b).hemorragieAbondance
    if (hasAffirmedAbundantBloodLoss(bleeding) || hasAffirmedAbundantBloodLoss(b.pertesSang)) add(
        ClinicalVigilanceAlert(
            "Hémorragie", ClinicalVigilanceLevel.RED, "Saignement abondant renseigné",
            listOf("Abondance" to bleeding, "Pertes de sang" to b.pertesSang).filter { it.second.isNotBlank() }.map { quoted(it.first, it.second) },
            "Arrêter le saignement selon le protocole, surveiller les constantes et transmettre à la régulation.",
            "examen:bleeding",
            contextReasons = listOfNotNull(quoted("Traitements", treatmentQuote).takeIf {
                containsNonNegatedClinicalTerm(treatments, "anticoagulant", "antiagregant")
            }),
        )
    )

    // The ECG question of the alert card belongs to this module name.
    if (b.douleurThoraciqueType.isNotBlank() || containsNonNegatedClinicalTerm(episode, "douleur thoracique", "douleurs thoraciques", "oppression thoracique")) add(
        ClinicalVigilanceAlert(
            "Douleur thoracique", ClinicalVigilanceLevel.ORANGE, "Douleur thoracique rapportée",
            listOfNotNull(
                quoted("Type", b.douleurThoraciqueType).takeIf { b.douleurThoraciqueType.isNotBlank() },
                quoted("Motif / événement", episodeQuote).takeIf { b.douleurThoraciqueType.isBlank() },
            ),
            "Réaliser un ECG si possible, noter l'heure de début et transmettre à la régulation médicale.",
            "examen:thoracique",
            contextReasons = listOfNotNull(quoted("Antécédents", historyQuote).takeIf {
                containsNonNegatedClinicalTerm(history, "infarctus", "angor", "coronarien", "stent", "diabete")
            }),
        )
    )

    // The free-text thunderclap rule merges into this title.
    val neuroText = normalizedClinicalText(b.neurologique, b.motricite, b.sensibilite)
    val neuroQuote = listOf(b.neurologique, b.motricite, b.sensibilite).filter { it.isNotBlank() }.joinToString(" — ")
    val headache = containsNonNegatedClinicalTerm(normalizedClinicalText(episode, b.neurologique), "cephalee", "cephalees", "mal de tete", "maux de tete")
    val deficit = containsNonNegatedClinicalTerm(neuroText, "deficit", "paralysie", "hemiplegie", "trouble de la parole", "asymetrie faciale", "convulsion")
    val bleedingRisk = containsNonNegatedClinicalTerm(treatments, "anticoagulant", "anticoagulant oral direct", "antivitamine k")
    if (headache && (deficit || bleedingRisk)) add(
        ClinicalVigilanceAlert(
            "Neurologique", ClinicalVigilanceLevel.RED, "Céphalée avec signe neurologique ou risque hémorragique",
            listOfNotNull(
                quoted("Motif / événement", episodeQuote),
                quoted("Examen neurologique", neuroQuote).takeIf { deficit },
            ),
            "Noter l'heure de début, réaliser le test FAST et contacter la régulation médicale sans délai.",
            "examen:neuro",
            contextReasons = listOfNotNull(quoted("Traitements", treatmentQuote).takeIf { bleedingRisk }),
        )
    )

    // A known allergy is context only; the alert needs a reaction with a respiratory or general sign.
    val reaction = containsNonNegatedClinicalTerm(episode, "urticaire", "reaction allergique", "oedeme du visage", "gonflement du visage")
    val severity = containsNonNegatedClinicalTerm(normalizedClinicalText(episode, b.respiratoire), "dyspnee", "gene respiratoire", "sifflement", "malaise")
    if (reaction && severity) add(
        ClinicalVigilanceAlert(
            "Allergie", ClinicalVigilanceLevel.RED, "Réaction allergique avec signe respiratoire ou malaise",
            listOf(quoted("Motif / événement", episodeQuote)),
            "Rechercher les signes de gravité, surveiller les constantes et contacter la régulation médicale sans délai.",
            "examen:allergy",
            contextReasons = listOfNotNull(quoted("Allergies", b.allergies).takeIf { hasKnownAllergyContext(b.allergies) }),
        )
    )
}

// ---- The event text as the crew wrote it, when a summary has replaced it. ----

private const val EVENT_ORIGINAL_KEY = "internal.event.original.v1"

/** The crew's own event notes kept when a summary replaced them, or null. */
fun savedEventOriginal(b: BilanData): String? = b.dataOrigins?.get(EVENT_ORIGINAL_KEY)?.takeIf { it.isNotBlank() }

/** Puts the crew's notes back as the event text; the kept copy is then no longer needed. */
fun restoreEventKeywords(b: BilanData): BilanData {
    val saved = savedEventOriginal(b) ?: return b
    return b.copy(pleEvenement = saved, dataOrigins = b.dataOrigins?.minus(EVENT_ORIGINAL_KEY))
}

/** The episode as reported: the crew's notes rather than a summary written from them. */
fun originalEventForSummary(b: BilanData): String = savedEventOriginal(b) ?: b.pleEvenement

// Not qualified by package: inside BilanData, "fr" is the respiratory rate.
@JvmName("originalEventForSummaryOf")
fun BilanData.originalEventForSummary(): String = savedEventOriginal(this) ?: pleEvenement
