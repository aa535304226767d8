/*
 * Turns single lines of French laboratory report text into structured results, and also recognises
 * section headings, dates and bare analysis labels. A case-insensitive pattern built from the
 * alias list, longest alias first, anchors every parse at the start of the line.
 * parseBiologyDocumentResult then consumes the rest from left to right: an optional flag, the
 * value, a flag, the unit, a flag, a printed reference, and finally a printed previous-result
 * section. Lines it cannot attribute give null, or a result that carries warnings and no value.
 * biologyReviewLines renders one parse as labelled lines, and biologyDocumentPdfText gathers the
 * biology entries of a BilanData into text blocks.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

private const val BIOLOGY_NUMBER = ""
/**
 * Aliases are written in lowercase without accents, and biologyAliasPattern turns each one into a
 * regex fragment.
 */
private val biologyAliases = listOf(
    "hemoglobine glyquee",
    "",
    "hemoglobine",
    "",
    "",
    "hematies",
    "globules rouges",
    "erythrocytes",
    "hematocrite",
    "",
    "",
    "volume globulaire moyen",
    "",
    "teneur moyenne en hemoglobine",
    "",
    "concentration moyenne en hb",
    "",
    "leucocytes",
    "globules blancs",
    "",
    "polynucleaires neutrophiles",
    "neutrophiles",
    "",
    "lymphocytes",
    "monocytes",
    "eosinophiles",
    "basophiles",
    "plaquettes",
    "thrombocytes",
    "sodium",
    "natremie",
    "",
    "potassium",
    "kaliemie",
    "",
    "chlore",
    "chloremie",
    "",
    "calcium",
    "calcemie",
    "magnesium",
    "bicarbonates",
    "reserve alcaline",
    "",
    "co2 total",
    "creatinine",
    "creatininemie",
    "uree",
    "uremie",
    "dfge",
    "",
    "debit de filtration glomerulaire",
    "glycemie",
    "glucose",
    "proteine c reactive",
    "",
    "ferritine",
    "troponine t hs",
    "troponine i hs",
    "troponine ultrasensible",
    "troponine t",
    "troponine i",
    "troponine",
    "nt-probnp",
    "",
    "d-dimeres",
    "d dimeres",
    "",
    "taux de prothrombine",
    "",
    "temps de cephaline activee",
    "",
    "fibrinogene",
    "temps de quick du patient",
    "temps de quick du temoin",
    "temps du patient",
    "temps du temoin",
    "ratio",
    "asat",
    "alat",
    "",
    "",
    "gamma-gt",
    "gamma gt",
    "",
    "phosphatases alcalines",
    "",
    "bilirubine totale",
    "bilirubine directe",
    "bilirubine",
    "",
    "lipase",
    "albumine",
    "protides",
    "proteines totales",
    "",
    "t4 libre",
    "",
    "lactates",
    "lactate",
    "cholesterol total",
    "cholesterol hdl",
    "cholesterol ldl",
    "",
    "",
    "triglycerides",
    "procalcitonine",
    "",
    "vitamine b12",
    "folates",
    "vitamine b9",
    "groupe sanguin",
    "groupe abo",
    "rhesus",
    "",
    "vitamine b1",
    "vitamine b6"
)
// Les libellés les plus longs sont essayés en premier.
private val biologyNamePattern = Regex(
    "^(?:" + biologyAliases.sortedByDescending { it.length }.joinToString("|") { biologyAliasPattern(it) } + "",
    RegexOption.IGNORE_CASE
)

private val biologyNumberPattern = Regex("")
private val biologyUnitPattern = Regex(
    "",
    RegexOption.IGNORE_CASE
)
/**
 * takeFlag uses this pattern up to three times per line, so flags printed around the value and the
 * unit all collect into one list.
 */
private val biologyFlagPattern = Regex("", RegexOption.IGNORE_CASE)

/**
 * Builds one alias fragment character by character: the listed letters, the space and the hyphen
 * each get their own fragment, and every other character is escaped so that it matches literally.
 */
private fun biologyAliasPattern(alias: String): String = alias.map {
    when (it) {
        'e' -> ""
        'a' -> ""
        'i' -> ""
        'o' -> ""
        'u' -> ""
        'c' -> ""
        ' ' -> ""
        '-' -> ""
        else -> Regex.escape(it.toString())
    }
}.joinToString("")

/**
 * Uses matches, so the cleaned text must equal one heading form as a whole; a heading followed by
 * any other word returns false.
 */
fun isBiologyDocumentHeading(text: String): Boolean = text.lowercase(Locale.FRANCE)
    .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex(""), "") }
    .replace(Regex(""), " ").replace(Regex(""), " ").trim().trimEnd(*charArrayOf()).trim()
    .matches(Regex("(?:bilan(?:s)? (?:sanguin|biologique|renal|hepatique|lipidique)(?:s)?|resultats?(?: d analyses?)?(?: biologiques?)?|biologie|biochimie|hematologie|hemogramme|numeration(?: formule sanguine)?|nfs|ionogramme(?: sanguin)?|hemostase|coagulation|immunologie|serologie|hormonologie)"))

/**
 * Returns the first capture group only when the whole trimmed line matches, and otherwise null.
 */
fun biologyDocumentDate(text: String): String? =
    Regex("", RegexOption.IGNORE_CASE)
        .matchEntire(text.trim())?.groupValues?.get(1)

/**
 * Returns the alias text as it appears in the input, with its original case, not the lowercase
 * list entry.
 */
fun biologyDocumentAnalysisLabel(text: String): String? {
    val cleaned = text.trim().trimStart(*charArrayOf()).trim()
    val analysis = biologyNamePattern.find(cleaned) ?: return null
    // For example, a remainder of "(mmol/L)" is still accepted by the check below, while a
    // remainder of "4.2" rejects the line.
    val remainder = cleaned.substring(analysis.range.last + 1).trim()
    // Seul un libellé isolé (éventuellement suivi d'une parenthèse, de « * » ou de « : ») est retenu.
    if (remainder.isNotBlank() && !remainder.startsWith('(') && remainder != "*" && remainder != ":") return null
    return analysis.value
}

fun parseBiologyDocumentResult(text: String, inBiologySection: Boolean = false): BiologyDocumentResult? {
    // Lines longer than 4000 characters, or containing a line break, are rejected before any regex
    // runs.
    if (text.length > 4_000 || text.any { it == '\n' || it == '\r' }) return null
    val raw = text.trim()
    val analysisMatch = biologyNamePattern.find(raw) ?: return null
    // Each prefix is removed at most once and ":" is tried first, so ":=" is fully stripped but "=
    // :" keeps its colon.
    var remaining = raw.substring(analysisMatch.range.last + 1).trimStart().removePrefix(":").removePrefix("=").trimStart()
    val flags = mutableListOf<String>()

    // Mutates both remaining and flags; any text before the flag match is dropped together with
    // it.
    fun takeFlag() {
        if (Regex("").containsMatchIn(remaining)) return
        val match = biologyFlagPattern.find(remaining) ?: return
        flags += match.value.trim()
        remaining = remaining.substring(match.range.last + 1).trimStart()
    }

    takeFlag()
    val valueMatch = biologyNumberPattern.find(remaining)
    if (valueMatch == null) {
        // Without a number, a blank rest gives null, a fragment gives a warning with no value, and
        // otherwise only a qualitative word is accepted.
        if (remaining.isBlank()) return null
        if (Regex("").containsMatchIn(remaining)) {
            return BiologyDocumentResult(
                analysis = analysisMatch.value,
                remainingText = remaining,
                warnings = listOf("Nombre incomplet ou fragmenté : résultat non attribué.")
            )
        }
        // The lookahead requires a space or the end after the word. "AB Rh +" and "o-" match, but
        // "positifs" fails every alternative, so the line returns null.
        val qualitative = Regex("^(?:positif|positive|negatif|negative|négatif|négative|non reactif|non réactif|reactif|réactif|en cours|non realise|non réalisé|hemolyse|hémolysé|non calculable|[ABO]{1,2}(?:\\s*(?:Rh|rhesus|rhésus))?\\s*[+-]?)(?=\\s|$)", RegexOption.IGNORE_CASE)
            .find(remaining) ?: return null
        return BiologyDocumentResult(
            analysis = analysisMatch.value,
            value = qualitative.value,
            remainingText = remaining,
            warnings = listOf("Résultat qualitatif : conserver le libellé exact du laboratoire.")
        )
    }
    val result = valueMatch.value.trim()
    remaining = remaining.substring(valueMatch.range.last + 1).trimStart()
    if (Regex("").containsMatchIn(remaining)) {
        // remainingText here is the whole untrimmed text after the alias, so the consumed flag and
        // value stay visible for review.
        return BiologyDocumentResult(
            analysis = analysisMatch.value,
            remainingText = raw.substring(analysisMatch.range.last + 1),
            warnings = listOf("Nombre fragmenté ou ordre des colonnes ambigu : résultat non attribué.")
        )
    }
    takeFlag()
    val unitMatch = biologyUnitPattern.find(remaining)
    // For these electrolytes and vitamins, a line with no recognised unit whose rest matches the
    // guard is dropped entirely instead of being given a unitless value.
    if (
        unitMatch == null &&
        analysisMatch.value.lowercase(Locale.FRANCE) in setOf(
            "potassium", "calcium", "magnesium", "magnésium", "sodium",
            "folates", "vitamine b12", "vitamine b9", "vitamine b1", "vitamine b6"
        ) && Regex("", RegexOption.IGNORE_CASE).containsMatchIn(remaining)
    ) return null
    // No unit yields an empty string, which later triggers the missing-unit warning.
    val unit = unitMatch?.value.orEmpty()
    // Hors section biologique, un pourcentage n'est pas retenu pour ces analytes.
    if (!inBiologySection && unit == "%" && analysisMatch.value.lowercase(Locale.FRANCE) in setOf(
            "glucose", "sodium", "potassium", "calcium", "magnesium",
            "magnésium", "albumine"
        )
    ) return null
    if (unitMatch != null) {
        remaining = remaining.substring(unitMatch.range.last + 1).trimStart()
    }
    takeFlag()
    val imprintedReferencePattern = Regex("", RegexOption.IGNORE_CASE)
    // Une référence explicitement imprimée prime sur celle lue dans la suite de la ligne.
    val imprintedReference = imprintedReferencePattern.find(remaining)
    // The lazy group stops just before " Antériorité imprimée :", so "Références imprimées : X
    // Antériorité imprimée : Y" captures only X.
    val printedReferencesMatch = Regex("""(?:^|\s)Références imprimées :\s*(.+?)(?=\s+Antériorité imprimée :|$)""")
        .find(remaining)
    val imprintedReferenceValue = printedReferencesMatch?.groupValues?.get(1)?.trim()
        ?.takeIf { imprintedReferencePattern.matchEntire(it) != null }
    val reference = imprintedReferenceValue ?: imprintedReference?.value.orEmpty()
    // A bare reference match is cut from remaining even when the labelled value was chosen; the
    // labelled block is removed only when there is no bare match.
    if (imprintedReference != null) {
        remaining = remaining.substring(imprintedReference.range.last + 1).trimStart()
    } else if (imprintedReferenceValue != null && printedReferencesMatch != null) {
        remaining = remaining.removeRange(printedReferencesMatch.range).trim()
    }
    // Only the text after the first previous-result label is kept. If nothing follows that label,
    // remaining keeps the label itself.
    val previous = remaining.substringAfter("Antériorité imprimée :", "").trim()
    remaining = if (previous.isBlank()) remaining else remaining.substringBefore("Antériorité imprimée :").trim()
    // The alias counts as a laboratory control when its lowercase, accent-stripped form contains
    // "temoin".
    val technicalControl = Normalizer.normalize(analysisMatch.value.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace(Regex(""), "").contains("temoin")

    return BiologyDocumentResult(
        analysis = analysisMatch.value,
        value = result,
        unit = unit,
        reference = reference,
        laboratoryFlag = flags.joinToString(" "),
        remainingText = remaining,
        warnings = buildList {
            if (unit.isBlank() &&
                analysisMatch.value.lowercase(Locale.FRANCE) !in setOf("", "ratio")) {
                add("Unité absente ou non reconnue : aucune conversion effectuée.")
            }
            if (reference.isBlank()) add("Intervalle de référence non identifié : aucune norme ajoutée.")
            if (remaining.isNotBlank()) add("Autres colonnes ou commentaires conservés : vérifier les antériorités et l’alignement.")
            if (technicalControl) add("Témoin technique du laboratoire : ne pas confondre avec un résultat du patient.")
        },
        previousText = previous,
        technicalControl = technicalControl
    )
}

fun biologyReviewLines(text: String): List<String> {
    // Parses as inside a biology section, so percentage values for the listed analytes are kept. A
    // line that cannot be parsed gives an empty list.
    val parsed = parseBiologyDocumentResult(text, inBiologySection = true) ?: return emptyList()
    return buildList {
        add("Analyse : ${parsed.analysis}")
        if (parsed.value.isNotBlank()) add("Résultat lu : ${parsed.value}")
        if (parsed.unit.isNotBlank()) add("Unité lue : ${parsed.unit}")
        if (parsed.reference.isNotBlank()) add("Références imprimées : ${parsed.reference}")
        if (parsed.laboratoryFlag.isNotBlank()) add("Marquage imprimé du laboratoire : ${parsed.laboratoryFlag}")
        if (parsed.previousText.isNotBlank()) add("Antériorité imprimée (OCR) : ${parsed.previousText}")
        if (parsed.technicalControl) add("Nature : témoin technique du laboratoire")
        if (parsed.remainingText.isNotBlank()) add("Suite de la ligne : ${parsed.remainingText}")
        // Warnings always come after the read fields.
        addAll(parsed.warnings)
    }
}

/**
 * Only BIOLOGY entries are used; identical blocks from different records are dropped by distinct,
 * and blocks are separated by a blank line.
 */
fun biologyDocumentPdfText(bilan: BilanData): String = bilan.medicalDocuments.orEmpty().flatMap { record ->
    record.items.mapIndexedNotNull { index, entry ->
        if (entry.category != MedicalDocumentCategory.BIOLOGY) return@mapIndexedNotNull null
        /**
         * Source pages are stored zero-based and printed one-based in ascending order, so [2, 0]
         * becomes "1, 3". getOrNull lets the page list be shorter than items, and a missing list
         * drops the page suffix.
         */
        val pages = record.itemSourcePages?.getOrNull(index).orEmpty()
            .sorted().joinToString { (it + 1).toString() }
        "${entry.text}\n" +
            "Prélèvement (document) : ${entry.date.ifBlank { "date non identifiée" }}\n" +
            "Source : ${record.documentType.ifBlank { "Document médical" }}${if (pages.isBlank()) "" else " — page(s) $pages" }\n" +
            "Extrait : ${entry.sourceQuote}"
    }
}.distinct().joinToString("\n\n")
