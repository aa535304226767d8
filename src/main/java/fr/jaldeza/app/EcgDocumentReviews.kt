package fr.jaldeza.app

import org.json.JSONArray
import org.json.JSONObject

// The reviewed transcriptions live in the bilan's internal records as versioned JSON, so the
// review classes need no Java serialization of their own.
private const val ECG_REVIEWS_KEY = "internal.ecg.reviews.v1"

private val ecgReviewedNumber = Regex("[0-9]+(?:[.,][0-9]+)?")

/**
 * Who ECG work belongs to: the mission with the patient's identity, unhashed (nativeEcgOwnerKey
 * hashes it). A blank mission still gives a key, because the panels key on it unguarded.
 */
fun ecgReviewOwnerKey(bilan: BilanData): String =
    canonicalReportValue(listOf(bilan.missionTrackingId, bilan.nom, bilan.prenom, bilan.dateNaissance))

/** Document reading of ECGs is left out of the Play edition; callers pass that edition flag. */
fun ecgAcquisitionAllowed(playDistribution: Boolean): Boolean = !playDistribution

/** A reviewed value is a printed number as the parser reads one ("420", "0,12"), kept short. */
fun validEcgReviewedNumber(value: String): Boolean =
    value.length <= 20 && ecgReviewedNumber.matches(value)

/** Recomputes the source file's hash (blocking I/O); a missing or changed file throws or is false. */
internal fun EcgReviewSource.matchesCurrentFileByHash(): Boolean = SourceHashMatch(this)

/** The reviewed transcriptions saved in this bilan; an unreadable record reads as none. */
fun ecgDocumentReviews(bilan: BilanData): List<EcgDocumentReview> {
    val text = bilan.dataOrigins?.get(ECG_REVIEWS_KEY) ?: return emptyList()
    return try {
        val array = JSONArray(text)
        (0 until array.length()).map { ecgReviewFromJson(array.getJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }
}

fun BilanData.withEcgDocumentReviews(reviews: List<EcgDocumentReview>): BilanData {
    val others = dataOrigins.orEmpty() - ECG_REVIEWS_KEY
    val stored = if (reviews.isEmpty()) others else others + (ECG_REVIEWS_KEY to JSONArray(reviews.map(::ecgReviewToJson)).toString())
    return copy(dataOrigins = stored)
}

private fun ecgReviewToJson(review: EcgDocumentReview): JSONObject = JSONObject()
    .put("version", review.version)
    .put("source", JSONObject()
        .put("path", review.source.path)
        .put("category", review.source.category)
        .put("dateTime", review.source.dateTime)
        .put("rotationDegrees", review.source.rotationDegrees)
        .put("sha256", review.source.sha256))
    .put("sourceText", review.sourceText)
    .put("values", JSONArray(review.values.map {
        JSONObject()
            .put("field", it.field.name)
            .put("value", it.value)
            .put("sourceValue", it.sourceValue)
            .put("sourceQuote", it.sourceQuote)
            .put("qualifier", it.qualifier)
    }))
    .put("messages", JSONArray(review.messages.map { JSONObject().put("text", it.text).put("sourceQuote", it.sourceQuote) }))
    .put("reviewedAt", review.reviewedAt)

private fun ecgReviewFromJson(json: JSONObject): EcgDocumentReview {
    val source = json.getJSONObject("source")
    val values = json.getJSONArray("values")
    val messages = json.getJSONArray("messages")
    return EcgDocumentReview(
        EcgReviewSource(
            source.getString("path"),
            source.getString("category"),
            source.getString("dateTime"),
            source.getInt("rotationDegrees"),
            source.getString("sha256"),
        ),
        json.getString("sourceText"),
        (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            EcgReviewedValue(
                EcgPrintedField.valueOf(value.getString("field")),
                value.getString("value"),
                value.getString("sourceValue"),
                value.getString("sourceQuote"),
                value.optString("qualifier"),
            )
        },
        (0 until messages.length()).map { index ->
            val message = messages.getJSONObject(index)
            EcgReviewedMessage(message.getString("text"), message.getString("sourceQuote"))
        },
        json.getString("reviewedAt"),
        json.optInt("version", 1),
    )
}

/**
 * The bilan with this reviewed transcription, replacing an earlier one of the same page; null when
 * the review may not be saved: both affirmations, an intact source still shown in this bilan, and
 * the same patient, mission and draft generation are required.
 */
internal fun bilanWithEcgReview(current: BilanData, commit: EcgReviewCommit): BilanData? {
    val review = commit.review
    if (!commit.sourceHashMatches || !commit.documentChecked || !commit.transcriptionChecked) return null
    if (current.bilanCloture || commit.mission.isBlank() || commit.mission != current.missionTrackingId) return null
    if (commit.ownerKey != ecgReviewOwnerKey(current) || !draftWriteFence.isCurrent(commit.generation)) return null
    if (current.photos.none { review.source.matches(it) }) return null
    if (review.values.isEmpty() && review.messages.isEmpty()) return null
    if (review.values.any { !validEcgReviewedNumber(it.value) }) return null
    val others = ecgDocumentReviews(current).filterNot { it.source.path == review.source.path }
    return current.withEcgDocumentReviews(others + review)
}

/** The bilan without the transcription of that page; the page itself stays. */
internal fun bilanWithoutEcgReview(current: BilanData, owner: String, generation: Long, path: String): BilanData? {
    if (current.bilanCloture || owner != ecgReviewOwnerKey(current) || !draftWriteFence.isCurrent(generation)) return null
    val reviews = ecgDocumentReviews(current)
    if (reviews.none { it.source.path == path }) return null
    return current.withEcgDocumentReviews(reviews.filterNot { it.source.path == path })
}
