package fr.jaldeza.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

// The manual report lives in the bilan's internal records, as JSON under this key.
private const val MISSION_REPORT_KEY = "internal.mission.report.v1"

/**
 * Fingerprint of what the report was written from: the bilan without the report itself, and the
 * timed vitals. Any later change of either makes the report stale.
 */
fun missionReportSourceHash(b: BilanData, snapshots: List<VitalSnapshot>): String {
    // No other record reads as none: the bilan it was prepared on (records null) and the same bilan
    // holding only the report (records empty once it is left out) are one source.
    val source = b.copy(dataOrigins = b.dataOrigins?.minus(MISSION_REPORT_KEY)?.ifEmpty { null })
    val canonical = canonicalReportValue(listOf(source, snapshots))
    return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

/** The stored report, or null when there is none or its text cannot be read. */
fun missionReportState(b: BilanData): MissionReportState? {
    val raw = b.dataOrigins?.get(MISSION_REPORT_KEY) ?: return null
    return runCatching {
        val json = JSONObject(raw)
        val revisions = json.optJSONArray("revisions") ?: JSONArray()
        MissionReportState(
            text = json.getString("text"),
            sourceHash = json.getString("sourceHash"),
            updatedAt = json.getString("updatedAt"),
            validatedAt = json.optString("validatedAt"),
            revisions = (0 until revisions.length()).map { index ->
                val revision = revisions.getJSONObject(index)
                MissionReportRevision(
                    revision.getString("kind"),
                    revision.getString("text"),
                    revision.getString("at"),
                    revision.getString("sourceHash")
                )
            }
        )
    }.getOrNull()
}

private fun BilanData.withMissionReport(state: MissionReportState): BilanData {
    val json = JSONObject()
        .put("text", state.text)
        .put("sourceHash", state.sourceHash)
        .put("updatedAt", state.updatedAt)
        .put("validatedAt", state.validatedAt)
        .put("revisions", JSONArray(state.revisions.map {
            JSONObject().put("kind", it.kind).put("text", it.text).put("at", it.at).put("sourceHash", it.sourceHash)
        }))
    return copy(dataOrigins = dataOrigins.orEmpty() + (MISSION_REPORT_KEY to json.toString()))
}

private fun requireEditable(b: BilanData) {
    require(!b.bilanCloture) { "Bilan clôturé : compte rendu non modifiable." }
}

/**
 * An empty report written from the current bilan; a report already there is replaced, its text
 * kept in the history. An unreadable report is never overwritten.
 */
fun prepareManualMissionReport(b: BilanData, snapshots: List<VitalSnapshot>, now: String): BilanData {
    requireEditable(b)
    val existing = missionReportState(b)
    require(existing != null || b.dataOrigins?.containsKey(MISSION_REPORT_KEY) != true) {
        "Compte rendu illisible : original conservé."
    }
    val hash = missionReportSourceHash(b, snapshots)
    val history = existing?.let { it.revisions + MissionReportRevision("remplacé", it.text, now, it.sourceHash) }
    return b.withMissionReport(MissionReportState("", hash, now, revisions = history.orEmpty()))
}

/** New text; any edit withdraws a validation, so only validated text goes to the PDF. */
fun editMissionReport(b: BilanData, text: String, now: String): BilanData {
    requireEditable(b)
    val state = requireNotNull(missionReportState(b)) { "Aucun compte rendu à modifier." }
    return b.withMissionReport(state.copy(text = text, updatedAt = now, validatedAt = ""))
}

fun validateMissionReport(b: BilanData, snapshots: List<VitalSnapshot>, now: String): BilanData {
    requireEditable(b)
    val state = requireNotNull(missionReportState(b)) { "Aucun compte rendu à valider." }
    require(state.text.isNotBlank()) { "Compte rendu vide : rien à valider." }
    require(state.sourceHash == missionReportSourceHash(b, snapshots)) {
        "Le bilan a changé depuis la préparation : réinitialiser le compte rendu."
    }
    require(state.validatedAt.isBlank()) { "Compte rendu déjà validé." }
    return b.withMissionReport(
        state.copy(
            validatedAt = now,
            revisions = state.revisions + MissionReportRevision("validé", state.text, now, state.sourceHash)
        )
    )
}
