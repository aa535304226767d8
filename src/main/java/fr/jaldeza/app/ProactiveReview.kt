/*
 * Picks the next review suggestion for an open bilan, in an order set by the route, and skips any
 * whose hashed dismissal key is in the ignored set. Store names and dismissal keys both come from
 * one length-prefixed SHA-256 helper. Other helpers turn an answer into event text and choose a
 * page source hash.
 */
package fr.jaldeza.app

import java.nio.ByteBuffer
import java.security.MessageDigest

internal fun reviewEvidenceKey(kind: String, vararg evidence: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    (listOf(kind) + evidence).forEach { value ->
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Each value is prefixed with its byte length, so ("ab","c") and ("a","bc") hash
        // differently.
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
        digest.update(bytes)
    }
    // Lowercase hex of the 32-byte digest, always 64 characters.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}

internal fun reviewDismissalStore(bilan: BilanData): String =
    "local_review_ignored_v1_${reviewEvidenceKey("mission", bilan.missionTrackingId)}"

/**
 * Keyed by patient identity plus suggestion key; the mission only scopes the store name.
 */
internal fun reviewDismissalKey(bilan: BilanData, suggestion: ReviewSuggestion): String =
    reviewEvidenceKey(
        "patient",
        bilan.nom,
        bilan.prenom,
        bilan.dateNaissance,
        suggestion.key,
    )

internal fun canReviewBilan(bilan: BilanData): Boolean =
    !bilan.missionTrackingId.isNullOrBlank() &&
        !bilan.bilanCloture &&
        !bilan.patientAbsentActif

internal fun nextReviewSuggestion(
    bilan: BilanData,
    history: List<VitalSnapshot>,
    ignored: Set<String>,
    route: String = "accueil",
): ReviewSuggestion? {
    if (!canReviewBilan(bilan)) return null
    // Lazy: later producers run only if every earlier yielded suggestion is already dismissed.
    return sequence {
        if (route == "synthese" || route == "synthese_samu" || route == "constantes" || route == "constantes_series") {
            yieldAll(conflictingVitalSuggestions(bilan, history))
        }
        yieldAll(doseReviewSuggestions(bilan))
        if (route == "synthese" || route == "synthese_samu") {
            plannedCallSuggestion(bilan)?.let { yield(it) }
            respiratorySurveillanceSuggestion(bilan, history)?.let { yield(it) }
        }
        painReviewSuggestion(bilan, history)?.let { yield(it) }
        onsetReviewSuggestion(bilan, history)?.let { yield(it) }
    }.firstOrNull { reviewDismissalKey(bilan, it) !in ignored }
}

internal fun reviewedEventText(suggestion: ReviewSuggestion, answer: String?): String? =
    when {
        suggestion.readOnly -> null
        // A draft is returned only when no answer was given.
        suggestion.draft != null -> suggestion.draft.takeIf { answer == null }
        // The trimmed answer must be 1 to 200 characters, with no control characters and at least
        // one letter or digit, so "  " gives null.
        answer != null -> answer.trim().takeIf { value ->
            value.length in 1..200 &&
                value.none { it.isISOControl() } &&
                value.any { it.isLetterOrDigit() }
        }?.let { "Début des signes : $it"
        }
        else -> null
    }

internal fun reviewSourceHash(record: MedicalDocumentRecord, page: Int): String? {
    val explicit = record.sourcePageHashes?.getOrNull(page)
        ?: record.sourceSha256.takeIf {
            page == 0 &&
                record.additionalSourcePhotos.isNullOrEmpty() &&
                record.sourcePageHashes.isNullOrEmpty()
        }
    // Any value other than exactly 64 hex digits yields null.
    return explicit?.takeIf { it.matches(Regex("[0-9a-fA-F]{64}")) }
}
