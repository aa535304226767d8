/*
 * Scans free-text fields of a BilanData for three red-flag patterns and turns each match into a
 * red ClinicalVigilanceAlert: thunderclap headache, lumbar pain with perineal or sphincter signs,
 * and sudden one-sided leg pain with a vascular sign. Fields are first cut into clauses, dropping
 * questions and historical or conditional mentions. Each rule then looks for non-negated terms in
 * those clauses and quotes the matching clauses as reasons. mergeAdditionalClinicalAlerts folds
 * the results into an existing list, joining the thunderclap alert to a matching headache alert
 * when one is present.
 */
package fr.jaldeza.app

const val THUNDERCLAP_RULE = "AB-NEURO-THUNDERCLAP-001"
const val CAUDA_EQUINA_RULE = "AB-NEURO-CAUDA-001"
const val LIMB_ISCHAEMIA_RULE = "AB-VASC-LIMB-001"

fun additionalClinicalVigilanceAlerts(b: BilanData): List<ClinicalVigilanceAlert> {
    // The clause list is built once and shared by all three rules below.
    val evidence = additionalAlertEvidence(b)
    val output = mutableListOf<ClinicalVigilanceAlert>()
    // Returns the first clause, in field order, that contains any of the given terms.
    fun find(vararg terms: String) = evidence.firstOrNull { it.has(*terms) }
    // The headache term and the thunderclap wording must appear in the same clause. Without "coup
    // de tonnerre", both "explosive" and "maximal at onset" are needed; only the first such clause
    // is quoted.
    evidence.firstOrNull { item -> item.has("cephalee", "cephalees", "mal de tete", "maux de tete") && (item.has("coup de tonnerre") || (item.has("explosive", "explosif") && item.has("maximale d'emblee", "maximal d'emblee", "maximale des le debut", "maximal des le debut"))) }?.let { item ->
        output += ClinicalVigilanceAlert("Neurologique", ClinicalVigilanceLevel.RED, "Céphalée en coup de tonnerre — avis médical immédiat", listOf("Caractère explosif / maximal d'emblée explicitement renseigné", item.reason()), "Contacter immédiatement la régulation médicale et préciser l'heure de début. Ne pas attendre un autre signe neurologique pour transmettre ; aucun diagnostic n'est établi par cette alerte.", "examen:neuro", reference(THUNDERCLAP_RULE, "Assurance Maladie — céphalées : quand consulter", "https://www.ameli.fr/assure/sante/themes/mal-tete/calmer-cas-faut-consulter"))
    }
    val lumbar = find("lombalgie", "lombalgies", "douleur lombaire", "douleurs lombaires", "sciatique", "sciatalgie", "sciatalgies")
    val perineal = find("anesthesie en selle", "insensibilite du perinee", "perte de sensibilite du perinee")
    // The sphincter disorder and the recency word must appear in the same clause, so an
    // incontinence mention with no onset wording does not count.
    val sphincter = evidence.firstOrNull { item -> item.has("retention urinaire", "retention d'urines", "incontinence urinaire", "incontinence anale") && item.has("recente", "recent", "nouvelle", "nouveau", "aigue", "aigu", "depuis ce matin", "apparue aujourd'hui") }
    // Lumbar pain alone never fires; it needs a perineal sign or a recent sphincter disorder, and
    // these may come from different fields.
    if (lumbar != null && (perineal != null || sphincter != null)) {
        output += ClinicalVigilanceAlert("Neurologique / lombaire", ClinicalVigilanceLevel.RED, "Lombalgie avec signe neurologique d'alarme — compression à évoquer", listOfNotNull(lumbar, perineal, sphincter).distinct().map { item -> item.reason() }, "Contacter immédiatement la régulation médicale : une atteinte des racines / queue de cheval doit être évaluée médicalement. Préciser début, sensibilité, motricité et troubles sphinctériens sans retarder l'avis. L'absence de cette alerte n'exclut pas une compression.", "examen:neuro", reference(CAUDA_EQUINA_RULE, "Collège des enseignants de neurologie — syndrome de la queue de cheval", "https://www.cen-neurologie.fr/premier-cycle/les-fondamentaux-de-la-pathologie-neurologique/la-semiologie-neurologique-et-ses-bases-anatomofonctionnelles/chapitre-15-syndromes-topographiques"))
    }
    // Each side is checked on its own, so both legs can raise separate alerts.
    listOf("droit" to "gauche", "gauche" to "droit").forEach { (side, other) ->
        val terms = if (side == "droit") arrayOf("jambe droite", "pied droit", "membre inferieur droit") else arrayOf("jambe gauche", "pied gauche", "membre inferieur gauche")
        // Clauses about this limb only, without mention of the opposite side
        val sideEvidence = evidence.filter { item -> item.has(*terms) && !item.text.contains(other) }
        // The pain must be described as sudden in the same clause that names this limb.
        val pain = sideEvidence.firstOrNull { item -> item.has("douleur", "douleurs", "douloureux", "douloureuse") && item.has("brutale", "brutales", "brutal", "brutaux", "soudain", "soudaine", "subite", "subitement") }
        // A cold or pale limb is looked for first in this side's clauses. Failing that, an absent
        // pedal or tibial pulse naming this side is accepted from any clause that does not mention
        // the opposite side.
        val sign = sideEvidence.firstOrNull { item -> item.has("froid", "froide", "froideur", "pale", "paleur") } ?: evidence.firstOrNull { item -> !item.text.contains(other) && item.has("pouls pedieux $side absent", "pouls tibial $side absent") }
        if (pain != null && sign != null) {
            // distinct() keeps a single reason when one clause supplies both the pain and the
            // sign.
            output += ClinicalVigilanceAlert("Vasculaire périphérique", ClinicalVigilanceLevel.RED, "Membre inférieur $side : douleur brutale et signe vasculaire — ischémie à évoquer", listOf(pain, sign).distinct().map { item -> item.reason() }, "Contacter immédiatement la régulation médicale. Préciser l'heure de début et comparer couleur, chaleur, pouls, sensibilité et motricité des deux membres sans retarder l'avis. Une ischémie ne peut pas être confirmée par l'application.", "examen:circulation", reference(LIMB_ISCHAEMIA_RULE, "CNOM — référentiel de chirurgie vasculaire, ischémie aiguë des membres inférieurs", "https://www.conseil-national.medecin.fr/sites/default/files/referentiel_chirurgie_vasculaire.pdf"))
        }
    }
    return output
}

/**
 * Clause breaks are any run of full stops, semicolons, exclamation marks, newlines or bullets.
 */
private val evidenceClauses = Regex("[.;!\\n•]+")
/**
 * Matched as whole words on normalized text. For example, "douleur brutale; surveiller pouls"
 * keeps only "douleur brutale", because "surveiller" drops the second clause.
 */
private val historicalOrConditional = Regex("\\b(?:antecedents?|ancien(?:ne|nes|s)?|autrefois|habituel(?:le|les|s)?|chronique(?:s)?|resolu(?:e|es|s)?|disparu(?:e|es|s)?|si|rechercher|surveiller|risque|mere|pere|frere|soeur|fils|fille|famille|conjoint\\p{L}*)\\b|\\bil y a\\s+\\d+\\s+(?:ans?|mois)\\b")

// Splits each field into clauses, skipping blank ones, questions and historical or conditional mentions
private fun additionalAlertEvidence(b: BilanData): List<AlertEvidence> {
    val fields = listOf("Motif" to b.motif, "Événements" to b.pleEvenement, "Neurologie" to b.neurologique, "Motricité" to b.motricite, "Sensibilité" to b.sensibilite, "Locomoteur" to b.locomoteur, "Douleur" to b.douleur, "Pouls" to b.pouls, "Perfusion" to b.perfusion, "Peau" to b.cutane, "Aspect cutané" to b.cutaneAspect)
    return fields.flatMap { (field, source) -> evidenceClauses.split(source).mapNotNull { clause -> clause.trim().takeIf { item -> item.isNotBlank() && '?' !in item && normalizedClinicalText(item).let { !it.contains(historicalOrConditional) } }?.let { AlertEvidence(field, it, normalizedClinicalText(it)) } } }
}

/**
 * quote keeps the original wording for display, and text holds the normalized form used for
 * matching.
 */
private data class AlertEvidence(val field: String, val quote: String, val text: String) {
    fun has(vararg terms: String) = containsNonNegatedClinicalTerm(text, *terms)
    fun reason() = "$field : « $quote »"
}
private fun reference(id: String, label: String, url: String) = ClinicalVigilanceReference(id, "1.0.0", label, url, "2026-11-19")

/**
 * Keeps the order of current and appends additions. Other additions are appended without any
 * duplicate check.
 */
fun mergeAdditionalClinicalAlerts(current: List<ClinicalVigilanceAlert>, additions: List<ClinicalVigilanceAlert>): List<ClinicalVigilanceAlert> {
    val result = current.toMutableList()
    additions.forEach { addition ->
        if (addition.reference?.ruleId == THUNDERCLAP_RULE) {
            val index = result.indexOfFirst { item -> item.module == "Neurologique" && item.title == "Céphalée avec signe neurologique ou risque hémorragique" }
            if (index >= 0) {
                val existing = result[index]
                // Reasons and justifications from both alerts are combined without duplicates. The
                // new rule reference replaces the existing one.
                result[index] = existing.copy(reasons = (existing.reasons + addition.reasons).distinct(), reference = addition.reference, triggerReasons = (existing.currentJustification + addition.currentJustification).distinct())
                // Skips the append below, so the merged alert is not listed twice.
                return@forEach
            }
        }
        result += addition
    }
    return result
}
