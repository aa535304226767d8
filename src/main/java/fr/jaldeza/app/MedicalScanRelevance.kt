/*
 * Turns scanned French lines into a normalised key and runs keyword regexes on it. The regexes
 * sort lines into screen or device labels, hedged clinical wording and documented lifestyle risk
 * factors. Lifestyle notes are saved first. Risk-factor lines not already in the comorbidity
 * scanner history are then appended there. A form field label picks a category, and the local
 * classifier's result is narrowed to that category.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

/**
 * Lowercases with French locale rules and decomposes to NFD before the replacements and trim; all
 * matching and deduplication below use this key, never raw text.
 */
private fun relevanceKey(text: String): String =
    text.lowercase(Locale.FRANCE)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex(""), "") }
        .replace(Regex(""), " ")
        .trim()

/**
 * True for device, OS or navigation labels in the set, and for keys that start with one of the
 * listed status phrases.
 */
fun isMedicalScanInterfaceLine(text: String): Boolean {
    val key = relevanceKey(text)
    if (key in setOf(
            "samsung", "dell", "lenovo", "acer", "asus", "",
            "windows", "microsoft", "android", "page precedente", "page suivante",
            "zones libres", "plan de soins", "constantes", "prises en charge", "prise en charge",
            "elements a traiter", "elements a tra", "rechercher", "q rechercher", "accueil",
            "retour", "imprimer", "fermer", "menu", "brouillon", "chronologie", "ensoleille",
            "", "meteo"
        ) || key.matches(Regex("")) ||
        Regex("^(?:scanner du texte|bilan en cours|assistant actif|heure d appel)\\b").containsMatchIn(key)
    ) return true
    return false
}

/**
 * Flags tentative findings such as suspicion, "possible", "peut etre lie" or "compatible avec",
 * and keys opening with "aspect de"; accents are expected already removed from the key.
 */
fun needsClinicalContextReview(text: String): Boolean {
    val key = relevanceKey(text)
    return Regex("^aspects? (?:de|d)\\b|\\b(?:suspicion|suspecte?|hypothese|probable|possible|a confirmer|recherche de)\\b|\\b(?:pouvant|peut|peuvent|pourrait|pourraient)(?: etre)? (?:explique[es]*|lie[es]*|en lien|correspondre|evoquer)\\b|\\b(?:compatible avec|evocateur de)\\b")
        .containsMatchIn(key)
}

fun isDocumentedRiskFactor(text: String): Boolean {
    val key = relevanceKey(text)
    // Checks run in order: hedged text, bare negated terms, negating words, disease names, then
    // lifestyle terms.
    if (needsClinicalContextReview(text)) return false
    // A key that is only a term plus a negation, e.g. "tabac non" or "obesite 0", is not a
    // documented factor.
    if (key.matches(Regex("^(?:tabac|tabagisme|surpoids|obesite) (?:non|neant|absent|absente|jamais|0)$"))) return false
    // Rejects lines that negate the factor, call it unknown, speak of prevention or risk, or name
    // a parent or spouse.
    val negative = Regex("\\b(?:non fumeur|non fumeuse|ne fume pas|pas de|sans|absence|aucun|aucune|inconnu|inconnue|non renseigne|exclu|exclue|prevention|risque de|pere|mere|conjoint|epouse|epoux)\\b")
    if (negative.containsMatchIn(key)) return false
    // Disease lines are rejected even if they mention smoking, e.g. a key "bpco tabagique".
    if (Regex("\\b(?:bpco|bronchopneumopathie|pancreatite|cancer|insuffisance|arteriopathie|ischemie|thrombose|stenose)\\b")
            .containsMatchIn(key)) return false
    return Regex("\\b(?:surpoids|obesite|obese|tabagisme|tabagique|tabac|fumeur|fumeuse|fume|sedentarite|sedentaire|alcoolisme|ethylisme)\\b")
        .containsMatchIn(key)
}

/**
 * Lines mapping to the same relevance key count once; blank text gives 0.
 */
fun documentedComorbidityEntryCount(text: String): Int =
    text.lines()
        .map { it.trim().trimStart(*charArrayOf()).trim() }
        .filter { it.isNotBlank() && !isMedicalScanInterfaceLine(it) }
        .distinctBy { relevanceKey(it) }
        .size

fun withScannedLifestyleNotes(bilan: BilanData, notes: String): BilanData {
    // The history is read from this updated value, so the comorbidity append builds on the saved
    // notes.
    val base = withLifestyle(bilan, lifestyleValue(bilan).copy(notes = notes))
    val existing = scannerHistorySection(scannerHistoryText(base), MedicalDocumentCategory.COMORBIDITY)
    val existingKeys = existing.lines().map { relevanceKey(it.trimStart(*charArrayOf())) }.toSet()
    // A line is kept only if it is a risk factor, and only once per key. Lines already in the
    // comorbidity section are dropped.
    val notesToSave = notes.lines()
        .map { it.trim().trimStart(*charArrayOf()).trim() }
        .filter(::isDocumentedRiskFactor)
        .distinctBy(::relevanceKey)
        .filterNot { relevanceKey(it) in existingKeys }
    // With nothing new, only the notes change; otherwise new lines become "- " bullets after
    // existing text, and an empty history leaves no leading newline.
    return if (notesToSave.isEmpty()) base else updateScannerHistory(
        base,
        MedicalDocumentCategory.COMORBIDITY,
        listOf(existing, notesToSave.joinToString("\n") { "- $it" })
            .filter(String::isNotBlank).joinToString("\n")
    )
}

fun classifyClinicalFieldScan(raw: String, label: String): MedicalDocumentExtraction? {
    val labelKey = relevanceKey(label)
    // Labels are matched by prefix, except medication which needs an exact key; unknown labels
    // return null.
    val category = when {
        labelKey.startsWith("") -> MedicalDocumentCategory.LIFESTYLE
        labelKey.startsWith("comorbidites") -> MedicalDocumentCategory.COMORBIDITY
        labelKey.startsWith("antecedents chirurgicaux") -> MedicalDocumentCategory.SURGICAL_HISTORY
        labelKey.startsWith("antecedents passe medical") -> MedicalDocumentCategory.MEDICAL_HISTORY
        labelKey.startsWith("allergies") -> MedicalDocumentCategory.ALLERGY
        labelKey == "traitements en cours" || labelKey == "traitements habituels" -> MedicalDocumentCategory.MEDICATION
        else -> return null
    }
    // The category label is prepended as the first line before the dossier-mode classification.
    val analysed = classifyMedicalDocumentLocalText(category.label + "\n" + raw, MedicalDocumentImportMode.DOSSIER)
    // For the comorbidity field, items the classifier put in other categories are also kept when
    // they pass the risk-factor test.
    val items = analysed.items.filter { it.category == category || (category == MedicalDocumentCategory.COMORBIDITY && isDocumentedRiskFactor(it.text)) }
    return analysed.copy(items = items)
}
