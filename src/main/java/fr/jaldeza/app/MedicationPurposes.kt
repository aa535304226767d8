/*
 * Keeps a fixed table of medications with plain-language purposes, aliases and source links, and
 * finds which entries a free text mentions. The text and every alias go through the same key
 * function, so accents, case and punctuation never decide a match. Alias patterns are built once,
 * on first lookup, and the lookup returns matching entries in table order, one per family.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

const val MEDICATION_PURPOSE_REVIEW_DATE = "18/11/2026"

/**
 * Order matters: findMedicationPurposes keeps the first matching entry of each family, so
 * "cardensiel bisoprolol" matches both bisoprolol entries but returns only Cardensiel / Cardiocor,
 * the one listed first; Kardégic comes before Aspirine for the same reason.
 */
val medicationPurposes = listOf(
    MedicationPurpose("ramipril", "Ramipril", "Hypertension artérielle ; aussi certaines insuffisances cardiaques, protections du cœur et des reins.", listOf("ramipril", "triatec"), listOf(bdpmExtractLink("60185201"))),
    MedicationPurpose("amlodipine", "Amlodipine", "Hypertension artérielle et certaines formes d’angine de poitrine.", listOf("amlodipine", "amlor"), listOf(bdpmExtractLink("65254879"))),
    MedicationPurpose("bisoprolol", "Cardensiel / Cardiocor (bisoprolol)", "Certaines insuffisances cardiaques chroniques stables.", listOf("cardensiel", "cardiocor"), listOf(bdpmExtractLink("64791577"))),
    MedicationPurpose("bisoprolol", "Bisoprolol", "Hypertension artérielle, angine de poitrine ou certaines insuffisances cardiaques, selon la spécialité.", listOf("bisoprolol", "detensiel", "soprol"), listOf(bdpmExtractLink("67736575"), bdpmExtractLink("64791577"))),
    MedicationPurpose("paracetamol", "Paracétamol", "Soulager la douleur et faire baisser la fièvre.", listOf("paracetamol", "doliprane", "dafalgan", "efferalgan"), listOf(bdpmExtractLink("60234100"))),
    MedicationPurpose("metformine", "Metformine", "Diabète de type 2 : aider à contrôler le sucre dans le sang.", listOf("metformine", "glucophage", "stagid"), listOf(bdpmExtractLink("67212074"))),
    MedicationPurpose("esomeprazole", "Ésoméprazole / Inexium", "Reflux avec inflammation de l’œsophage et certaines maladies liées à l’acidité de l’estomac.", listOf("esomeprazole", "inexium"), listOf(bdpmExtractLink("62824142"))),
    MedicationPurpose("zopiclone", "Zopiclone", "Traitement de courte durée de certaines insomnies sévères chez l’adulte.", listOf("zopiclone", "imovane"), listOf(bdpmExtractLink("64218385"))),
    MedicationPurpose("potassium", "Diffu-K", "Corriger un manque de potassium dans le sang.", listOf("diffu-k", "diffu k"), listOf(bdpmExtractLink("60875266"))),
    MedicationPurpose("vitamine-d", "Cholécalciférol / vitamine D3", "Prévenir ou traiter un manque de vitamine D.", listOf("cholecalciferol", "colecalciferol", "uvedose", "zymad", "vitamine d3", "vitamine d 3"), listOf(bdpmExtractLink("63158750"))),
    MedicationPurpose("gabapentine", "Gabapentine / Neurontin", "Certaines épilepsies et douleurs provoquées par une atteinte des nerfs.", listOf("gabapentine", "neurontin"), listOf(bdpmExtractLink("67298504"))),
    MedicationPurpose("dapagliflozine", "Dapagliflozine / Forxiga", "Diabète de type 2, insuffisance cardiaque ou maladie rénale chronique.", listOf("dapagliflozine", "forxiga"), listOf("https://www.ema.europa.eu/fr/documents/product-information/forxiga-epar-product-information_fr.pdf")),
    MedicationPurpose("empagliflozine", "Empagliflozine / Jardiance", "Diabète de type 2, insuffisance cardiaque ou maladie rénale chronique.", listOf("empagliflozine", "jardiance"), listOf("https://www.ema.europa.eu/fr/documents/product-information/jardiance-epar-product-information_fr.pdf")),
    MedicationPurpose("aspirine", "Kardégic (aspirine)", "Prévenir certaines complications dues aux caillots dans les artères, notamment infarctus et AVC.", listOf("kardegic"), listOf(bdpmExtractLink("64755969"))),
    MedicationPurpose("aspirine", "Aspirine", "Douleur et fièvre ; ou prévention de caillots dans les artères, selon la spécialité et le dosage.", listOf("aspirine", "acide acetylsalicylique", "aspegic"), listOf(bdpmExtractLink("68799614"), bdpmExtractLink("64755969")))
)

/**
 * Builds the public medicines database extract page address for the given identifier, used as an
 * entry's source.
 */
private fun bdpmExtractLink(cis: String) = "https://base-donnees-publique.medicaments.gouv.fr/medicament/$cis/extrait"

// Lowercases, strips accents and turns every other non-alphanumeric run into a single space.
private fun purposeKey(text: String) =
    Normalizer.normalize(text.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "").replace("[^a-z0-9]+".toRegex(), " ").trim()

// Each alias matches as a whole word, with any whitespace allowed between its words.
private val purposePatterns by lazy {
    // The lookarounds stop an alias from matching inside a longer word: "soprol" is inside
    // "bisoprolol", but the preceding "i" is alphanumeric, so only the real bisoprolol aliases
    // match there.
    medicationPurposes.map { purpose ->
        purpose to purpose.aliases.map { alias ->
            Regex("(?<![a-z0-9])" + purposeKey(alias).split(' ').joinToString("\\s+", transform = { Regex.escape(it) }) + "(?![a-z0-9])")
        }
    }
}

/**
 * Returns every table entry whose alias appears in the text, deduplicated by family.
 */
fun findMedicationPurposes(text: String): List<MedicationPurpose> {
    // Blank input skips keying and pattern building entirely.
    if (text.isBlank()) return emptyList()
    // For example "Prendre DIFFU-K, 2/jour" keys to "prendre diffu k 2 jour", which the pattern
    // built from "diffu-k" matches.
    val key = purposeKey(text)
    // distinctBy keeps the first entry per family, so list order decides which of two same-family
    // matches is returned.
    return purposePatterns.filter { (_, patterns) -> patterns.any { it.containsMatchIn(key) } }
        .map { it.first }.distinctBy { it.family }
}
