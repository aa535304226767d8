/*
 * Holds the access record reported for the device and turns it into decisions for the UI and for
 * uploads. fromJson builds it from a server object. effectiveStatus downgrades a lapsed trial or
 * Google Play subscription to expired against a clock. Most of the lock, authorization, feature
 * and upload checks build on that status plus the review and hospital fields, and snapshot freezes
 * the computed status and day count into a copy.
 */
package fr.jaldeza.app

import java.time.Instant
import org.json.JSONObject

data class PlayAccessUi(
    val status: String = "",
    val trialEndsAt: String = "",
    val hospitalId: String = "",
    val canSendHospital: Boolean = false,
    val paidAt: String = "",
    val reviewMode: Boolean = false,
    val reviewHospitalId: String = "",
    val remainingDaysSnapshot: Long = 0,
    val paymentProvider: String = "",
    val subscriptionEndsAt: String = "",
) {
    /**
     * Returns null for any value Instant.parse rejects, including blank fields; callers treat null
     * as an end that has already passed.
     */
    private fun millis(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    private val trialEndMillis: Long? get() = millis(trialEndsAt)

    /**
     * Only trial records and Google Play active records get an end check; any other status,
     * including active from another provider, is returned unchanged. Example: a trial whose
     * trialEndsAt is one second before now yields expired.
     */
    fun effectiveStatus(now: Long = System.currentTimeMillis()): String =
        when {
            status == "active" && paymentProvider == "google_play" -> {
                val end = millis(subscriptionEndsAt)
                // Fail closed: an active Play record without a parseable, future provider end
                // is not an entitlement for the current time.
                if (end == null || end <= now) "expired" else status
            }
            status == "trial" -> {
                val end = trialEndMillis
                if (end == null || end <= now) "expired" else status
            }
            else -> status
        }

    /**
     * Evaluated against the current clock on each read, so the result can change between reads
     * without the object changing; any status other than trial or active, such as expired or
     * blank, locks.
     */
    val isLocked: Boolean
        get() = effectiveStatus() !in setOf("trial", "active")

    val isTrial: Boolean
        get() = effectiveStatus() == "trial"

    val isActive: Boolean
        get() = effectiveStatus() == "active"

    // Hospital sending requires an active, non-review access with a usable hospital identifier.
    val hospitalAuthorized: Boolean
        get() = !reviewMode &&
            isActive &&
            canSendHospital &&
            hospitalId.isNotBlank() &&
            hospitalId != "null"

    /**
     * Mirrors hospitalAuthorized in reverse: review mode must hold the fixed review hospital id
     * while the ordinary hospital id is blank and hospital sending is off.
     */
    val reviewTransmissionAuthorized: Boolean
        get() = reviewMode &&
            isActive &&
            reviewHospitalId == "review-google-play-hospital" &&
            hospitalId.isBlank() &&
            !canSendHospital

    /**
     * Rounds partial days up: an end 1.5 days ahead gives 129,600,000 ms, plus 86,399,999 then
     * divided by 86,400,000 gives 2. A missing, unparsable or past trial end gives 0.
     */
    fun remainingDays(now: Long = System.currentTimeMillis()): Long {
        val end = trialEndMillis ?: now
        val ms = (end - now).coerceAtLeast(0)
        if (ms == 0L) return 0L
        return (ms + 86_399_999L) / 86_400_000L
    }

    /**
     * Both values use the same now, so the status and the day count in the copy agree.
     */
    fun snapshot(now: Long = System.currentTimeMillis()): PlayAccessUi =
        copy(status = effectiveStatus(now), remainingDaysSnapshot = remainingDays(now))

    // Assistance capabilities are always refused locally; in review mode only the
    // review transmission can be allowed.
    fun allowsFeature(key: String, now: Long = System.currentTimeMillis()): Boolean =
        when (key) {
            "feature_assistant_v1",
            "feature_medication_indications_v1",
            "clinical_scores_entitled_v1",
            "clinical_alerts_entitled_v1",
            "clinical_guidance_entitled_v1",
            -> false

            "feature_rassur_recopy_v1",
            "feature_send_bureau_v1",
            -> false

            "feature_send_urgences_v1" ->
                if (reviewMode) {
                    // The status check here uses the caller's now, whereas
                    // reviewTransmissionAuthorized reads isActive against the current clock.
                    effectiveStatus(now) == "active" && reviewTransmissionAuthorized
                } else {
                    hospitalAuthorized
                }
            else ->
                !reviewMode && (effectiveStatus(now) == "trial" || effectiveStatus(now) == "active")
        }

    fun allowsUpload(
        destinationHospitalId: String,
        otherServerDocument: Boolean,
        serverSendEnabled: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Boolean =
        effectiveStatus(now) == "active" &&
            serverSendEnabled &&
            !otherServerDocument &&
            if (reviewMode) {
                // The destination must equal the stored id for the current mode; the other mode's
                // id is never compared.
                reviewTransmissionAuthorized && destinationHospitalId == reviewHospitalId
            } else {
                hospitalAuthorized && destinationHospitalId == hospitalId
            }

    companion object {
        /**
         * Missing keys and JSON null both become empty, and surrounding whitespace is trimmed.
         */
        private fun JSONObject.string(name: String): String =
            if (isNull(name)) "" else optString(name).trim()

        /**
         * remainingDaysSnapshot is not read from the JSON and stays 0 until snapshot is called.
         */
        fun fromJson(json: JSONObject): PlayAccessUi =
            PlayAccessUi(
                status = json.string("status"),
                trialEndsAt = json.string("trialEndsAt"),
                hospitalId = json.string("hospitalId"),
                canSendHospital = json.optBoolean("canSendHospital", false),
                paidAt = json.string("paidAt"),
                reviewMode = json.optBoolean("reviewMode", false),
                reviewHospitalId = json.string("reviewHospitalId"),
                paymentProvider = json.string("paymentProvider"),
                subscriptionEndsAt = json.string("subscriptionEndsAt"),
            )
    }
}
