package fr.jaldeza.app

import java.io.File

/**
 * A reviewable analysis proposal for a bilan.
 */
internal data class BilanAnalysisDraft(
    val plet: String,
    val scanner: String,
    val ecg: String,
    val warnings: List<String>,
    val eventProposal: EventSummaryProposal? = null,
    val freshReadings: List<FreshAnalysisReading> = emptyList()
) {
    /** Sources of the fresh readings captured together with this draft. */
    val freshQualifiedSources: List<ClinicalAnalysisSource>
        get() = freshReadings.map { it.source }

    /** Fresh observations that still prove this exact current capture has not changed. */
    fun verifiedFreshQualifiedSources(bilan: BilanData): List<ClinicalAnalysisSource> {
        if (freshReadings.isEmpty()) return emptyList()
        // Without a mission tracking id, no reading can be tied to this capture, so nothing is
        // verified.
        if (bilan.missionTrackingId.isNullOrBlank()) return emptyList()
        val expectedOwner = captureOwnerKey(bilan)
        val currentPages = bilan.photos.map(FreshAnalysisPage::from).toSet()
        // Hashes are computed once per page; a failed hash is cached as null.
        val currentFileHashes = linkedMapOf<FreshAnalysisPage, String?>()
        return freshReadings.mapNotNull { reading ->
            if (reading.owner != expectedOwner || reading.evidence.isEmpty()) return@mapNotNull null
            val verified = reading.evidence.all { (page, expectedHash) ->
                if (page !in currentPages) return@all false
                if (page !in currentFileHashes) {
                    currentFileHashes[page] = try {
                        // ECG pages are hashed with the ECG hash and all other pages with the
                        // document hash, so the stored hash must come from the same function.
                        if (page.category.startsWith("ECG", ignoreCase = true)) {
                            ecgSourceSha256(page.path)
                        } else {
                            medicalDocumentSourceHash(File(page.path))
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                currentFileHashes[page] == expectedHash
            }
            reading.source.takeIf { verified }
        }
    }
}
