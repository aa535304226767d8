/*
 * Decides whether to ask when the first signs began, returning a ReviewSuggestion only while a
 * described sign still has no onset time anywhere in the record. onsetReviewSuggestion collects
 * labelled text from the bilan, extracts theme mentions through onsetRoutes, then returns null if
 * a structured onset field, a timed phrase in any mention, or an answered or unknown onset line
 * already covers it. The patterns are written in lowercase without accents and are applied only to
 * normalizedClinicalText output.
 */
package fr.jaldeza.app

/**
 * Matches clock times such as "14h", "9 heures 30", "14:05" or "midi", with hours 0 to 23 and
 * minutes 00 to 59.
 */
private const val onsetClock =
    "(?:(?:[01]?\\d|2[0-3])\\s*(?:h(?:eures?)?(?:\\s*[0-5]\\d)?|:\\s*[0-5]\\d)|midi|minuit)\\b"
private const val onsetLink = "\\s*[:=-]?\\s*(?:(?:a|vers|depuis|aux alentours de)\\s+)?"
/**
 * Adds relative moments such as "hier soir" and durations such as "il y a 3 jours" or "20 min".
 */
private const val onsetMoment =
    "(?:$onsetClock|(?:ce matin|hier(?: soir)?|cet apres-midi|cette nuit)|(?:il y a\\s+)?\\d+\\s*(?:minutes?|min|heures?|jours?)\\b)"
private val onsetRoutes = mapOf(
    "vertige" to listOf("vertige", "vertiges"),
    "plaques" to listOf("plaque rouge", "plaques rouges"),
    "chronologie" to listOf("debut", "apparition", "premiers signes", "symptomes"),
)
/**
 * An explicit onset label followed by a moment, e.g. "debut des vertiges vers 10h"; the second
 * alternative applies only at line start, e.g. "apparition : 8h".
 */
private val namedOnset = Regex(
    "\\b(?:debut (?:des? |du |de la |de l')?(?:signes|symptomes|malaise|vertiges?|douleurs?|episode)|premiers signes|debut et evolution rapportes)\\b$onsetLink$onsetMoment|^(?:heure (?:de |d')?)?(?:debut|apparition)\\b$onsetLink$onsetMoment",
)
private val beforeTime = Regex("(?:\\s+(?:apparu\\p{L}*|debute\\p{L}*|commence\\p{L}*|survenu\\p{L}*))?\\s+(?:(?:a|vers|depuis)\\s+|il y a\\s+)?$onsetMoment")
/**
 * The whole line must state an unknown onset, e.g. "debut : inconnue".
 */
private val unknownOnset = Regex(
    "^(?:heure (?:de |d')?)?(?:debut|apparition)(?: des (?:signes|symptomes))?\\s*[:=-]*\\s*(?:inconnu\\p{L}*|indetermin\\p{L}*|imprecis\\p{L}*|non (?:connu\\p{L}*|precis\\p{L}*)|impossible a preciser)[.!]*$",
)
private val answeredField = Regex("^debut des signes\\s*[:=](.*)$")
private val wordSpace = Regex("\\s+")
private val recordedOnsetSigns = setOf(
    "vertige", "vertiges",
    "plaque rouge", "plaques rouges",
    "malaise",
    "syncope",
    "palpitations",
    "douleur", "douleurs",
    "douleur thoracique",
    "douleur abdominale",
    "dyspnee", "essoufflement",
    "saignement",
    "vomissements",
    "cephalee",
    "convulsions",
    "fievre", "frissons",
    "urticaire",
    "confusion",
    "brulure",
    "signes", "symptomes",
)

/**
 * A line "debut des signes :" with nothing after it does not count; the value needs at least one
 * letter or digit.
 */
private fun hasRecordedOnsetAnswer(text: String): Boolean = text.lineSequence().any { line ->
    val normalized = normalizedClinicalText(line).trim()
    val value = answeredField.matchEntire(normalized)?.groupValues?.get(1)
    // Because any is inline, this return ends the whole function with true.
    if (value?.any { it.isLetterOrDigit() } == true) return true
    unknownOnset.matches(normalized)
}

// A time expression counts when one of the last five words before it ends with a recorded sign.
private fun alreadyTimed(mention: IntelligenceEpisodeMention): Boolean {
    val normalized = normalizedClinicalText(mention.quote)
    if (namedOnset.containsMatchIn(normalized)) return true
    // Chronology mentions count as timed only through namedOnset.
    if (mention.theme == "chronologie") return false
    // For "vertiges apparus a 14h30" the match starts before "apparus", leaving "vertiges" before
    // it; every suffix of the last five words is tried, so "douleur thoracique" matches as two
    // words.
    return beforeTime.findAll(normalized).any { time ->
        wordSpace.split(normalized.substring(0, time.range.first).trimEnd()).takeLast(5).indices.any { index ->
            wordSpace.split(normalized.substring(0, time.range.first).trimEnd()).takeLast(5)
                .drop(index).joinToString(" ") in recordedOnsetSigns
        }
    }
}

fun onsetReviewSuggestion(bilan: BilanData, history: List<VitalSnapshot>): ReviewSuggestion? {
    if (bilan.patientAbsentActif || bilan.missionTrackingId.isNullOrBlank()) return null
    val assessment = personRescueAssessment(bilan)
    val plainFields = listOf(
        "Motif" to bilan.motif,
        "Événements" to originalEventForSummary(bilan),
        "Examen neurologique" to bilan.neurologique,
        "Examen respiratoire" to bilan.respiratoire,
        "Examen cardiovasculaire" to bilan.cardiovasculaire,
        "Examen abdominal" to bilan.abdominal,
        "Examen cutané" to bilan.cutane,
        "Signes complémentaires" to bilan.signesVigilance,
        "Évolution / avis" to bilan.observationsAvisMedical,
        "Malaise" to assessment.observationsMalaise,
    )
    val recordedMentions = plainFields.onsetReviewSuggestionMentions()
    val observed = recordedMentions.filter { it.theme != "chronologie" }
    // Chronology mentions alone never produce a suggestion.
    if (observed.isEmpty()) return null
    val observedThemes = observed.map { it.theme }.toSortedSet()
    val recordedOnsets = listOf(
        "neuro" to bilan.avcHeureDebut,
        "neuro" to (bilan.convulsion?.heureDebut ?: ""),
        "vertige" to bilan.avcHeureDebut,
        "bleeding" to assessment.heureDebutHemorragie,
        "abdomen" to assessment.abdomenDebut,
        "burn" to assessment.heureBrulure,
        "behaviour" to assessment.confusionDebut,
    )
    // avcHeureDebut is listed under both "neuro" and "vertige", so one filled value covers either
    // theme.
    if (recordedOnsets.any { (theme, value) -> theme in observedThemes && value.isNotBlank() }) return null
    val dossierKey = vitalDossierKey(bilan)
    // Only snapshots whose dossierKey equals this bilan's key contribute, each label once.
    val historyFields = listOf("Transmission" to bilan.pleEvenement) +
        history.asSequence()
            .filter { it.dossierKey == dossierKey }
            .map { "Surveillance" to it.label }
            .distinct()
            .toList()
    val areas = recordedMentions + historyFields.onsetReviewSuggestionMentions()
    // Chronology and history mentions are checked here too, not only the observed ones.
    if (areas.any(::alreadyTimed)) return null
    if ((plainFields + historyFields).any { (_, value) -> hasRecordedOnsetAnswer(value) }) return null
    return ReviewSuggestion(
        reviewEvidenceKey("onset", *observedThemes.toTypedArray()),
        "À quelle heure les premiers signes ont-ils commencé ?",
        "Un signe est décrit dans le bilan. Son heure de début reste à préciser si elle est connue.",
        observed.map { "${it.source} · « ${it.quote} »" }.distinct().take(3),
        "ple",
    )
}

private fun List<Pair<String, String>>.onsetReviewSuggestionMentions(): List<IntelligenceEpisodeMention> =
    intelligenceEpisodeMentions(this, onsetRoutes)
