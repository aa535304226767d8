/*
 * Decides whether free-text clinical fields affirm a current finding: effort, blood loss, absent
 * circulation or a known allergy. Each raw field is normalized and cut into clauses. Questions and
 * clauses about history, conditions, monitoring, risk or relatives are dropped. Each check then
 * looks for a term in the remaining clauses that `containsNonNegatedClinicalTerm` reports as not
 * negated. Two small helpers also cover paediatric vital ranges and which reasons justify an
 * alert.
 */
package fr.jaldeza.app

import kotlin.text.Regex

/**
 * Clauses end at semicolons, exclamation marks, newlines and bullets, and at the contrast or time
 * words listed. A dot splits only when no digit touches it, so "37.5" stays whole while "pouls
 * absent. tension" splits in two.
 */
private val fieldClauses = Regex("[;!\\n•]+|(?<!\\d)\\.(?!\\d)|\\b(?:mais|cependant|actuellement|maintenant)\\b")
/**
 * A clause that mentions antecedents, something resolved or gone, a condition ("si"), something to
 * watch, a risk or a relative describes no current finding, so it is excluded.
 */
private val fieldHistoricalOrConditional = Regex(
    "\\b(?:atcd|antecedents?|ancien(?:ne|nes|s)?|autrefois|auparavant|resolu(?:e|es|s)?|disparu(?:e|es|s)?|" +
        "si|rechercher|surveiller|risque|mere|pere|frere|soeur|fils|fille|famille|conjoint\\p{L}*)\\b",
)
/**
 * "peu abondant" or "faiblement abondant" must not count as abundant bleeding; this pattern finds
 * those phrases so they can be rewritten first.
 */
private val mildAbundance = Regex("\\b(?:peu|faiblement)\\s+abondant\\p{L}*\\b")
/**
 * A clause naming a limb, a pulse site or a side describes a local pulse, not a systemic one.
 */
private val localPulseSite = Regex(
    "\\b(?:radial\\p{L}*|pedieu\\p{L}*|tibial\\p{L}*|poplite\\p{L}*|femoral\\p{L}*|cubital\\p{L}*|" +
        "distal\\p{L}*|peripherique\\p{L}*|pied\\p{L}*|jambe\\p{L}*|bras|membre\\p{L}*|gauche|droit\\p{L}*)\\b",
)
/**
 * Anchored at the start of the cleaned clause, so "aucune" or "a preciser" reads as no known
 * allergy, while a negation later in the clause does not.
 */
private val noKnownAllergy =
    Regex("^(?:non|aucun\\p{L}*|neant|ras|inconnu\\p{L}*|pas\\b|absence\\b|a\\s+(?:verifier|preciser|renseigner))\\b")

private fun eligibleFieldStatements(raw: String): List<String> =
    normalizedClinicalText(raw).split(fieldClauses).map { it.trim() }
        .filter { it.isNotBlank() && '?' !in it && !fieldHistoricalOrConditional.containsMatchIn(it) }

internal fun hasAffirmedImportantEffort(raw: String): Boolean =
    eligibleFieldStatements(raw).any { it.containsNonNegatedClinicalTerm("important", "importante", "importants", "importantes") }

internal fun hasAffirmedAbundantBloodLoss(raw: String): Boolean =
    eligibleFieldStatements(raw).any {
        // "peu abondante" becomes "abondance faible", which no longer contains any "abondant"
        // form.
        mildAbundance.replace(it, "abondance faible")
            .containsNonNegatedClinicalTerm("abondant", "abondante", "abondants", "abondantes")
    }

internal fun hasAffirmedBloodLoss(raw: String): Boolean =
    eligibleFieldStatements(raw).any {
        // A field that is just a severity word, such as "moderee", counts as reported blood loss
        // even with no noun.
        it in setOf(
            "faible", "faibles", "modere", "moderee", "moderes", "moderees", "leger", "legere",
            "legers", "legeres", "abondant", "abondante", "abondants", "abondantes", "peu abondant",
        ) ||
            it.containsNonNegatedClinicalTerm("", "saignement", "saignements", "perte de sang", "pertes de sang")
    }

internal fun systemicCirculationEvidence(pulse: String, perfusion: String): List<String> {
    val systemicPulseAbsent =
        eligibleFieldStatements(pulse).any { !it.contains(localPulseSite) && it.containsNonNegatedClinicalTerm("absent", "absents") }
    val globalPerfusionAbsent =
        eligibleFieldStatements(perfusion).any {
            it in setOf("absent", "absente", "absents", "absentes") ||
                it.containsNonNegatedClinicalTerm("perfusion absente", "")
        }
    // Each entry quotes the raw field text, so the result doubles as the justification shown to
    // the user; an empty list means no evidence.
    return buildList {
        if (systemicPulseAbsent) add("Pouls renseigné : « $pulse")
        if (globalPerfusionAbsent) add("Perfusion renseignée : « $perfusion")
    }
}

/**
 * Unlike the other checks, this one skips the history filter, so an "atcd" clause still counts as
 * allergy context.
 */
internal fun hasKnownAllergyContext(raw: String): Boolean =
    normalizedClinicalText(raw).split(fieldClauses)
        .mapNotNull { statement ->
            statement.trim().replace(Regex("^allergies?\\s*[:=-]\\s*"), "")
                .takeIf { it.isNotBlank() && '?' !in it }
        }
        .any {
            // "Allergie : aucune" gives "aucune", which matches the no-allergy pattern, so the
            // result is false; "penicilline" gives true; "allergie suspectee" is rejected.
            !noKnownAllergy.containsMatchIn(it) &&
                !it.containsNonNegatedClinicalTerm("possible", "suspectee", "suspecte", "suspicion", "risque")
        }

internal fun withinKnownPaediatricRange(bilan: BilanData, reference: VitalReference, value: Double): Boolean {
    val monthsOfAge = calculateAgeInMonths(bilan.dateNaissance, bilan.date) ?: return false
    // Only ages from 0 to 191 months (under 16 years) are checked. An unknown age, an older
    // patient or a missing reference all return false; they never count as in range.
    if (monthsOfAge !in 0 until 192) return false
    val range = reference.vitalReferenceRange(monthsOfAge) ?: return false
    return value in range.minimum..range.maximum
}

/**
 * Uses triggerReasons when there are any, otherwise falls back to reasons, keeping first-seen
 * order without duplicates.
 */
internal val ClinicalVigilanceAlert.currentJustification: List<String>
    get() = triggerReasons.ifEmpty { reasons }.distinct()
