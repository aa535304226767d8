package fr.jaldeza.app

import java.io.Serializable

/**
 * A medical document confirmed into the bilan: its source pages, the entries kept after review
 * and, once confirmed, who confirmed it and when. Stored inside the serialised draft.
 */
data class MedicalDocumentRecord(
    val id: String,
    val documentType: String,
    val patientLabel: String,
    val documentDate: String,
    val sourcePhoto: PhotoItem,
    // Hash of the whole batch of pages (medicalDocumentBatchHash), used to refuse duplicates.
    val sourceSha256: String,
    val items: List<MedicalDocumentEntry>,
    val warnings: List<String> = emptyList(),
    val captureDateTime: String = "",
    val analysisMethod: String = "",
    // Blank until the crew confirms the document.
    val confirmedAt: String = "",
    // Owner key of the patient at confirmation; null in records written before it was kept.
    val patientConfirmationOwner: String? = null,
    // The nullable fields below were added after the first records: older drafts read them as null.
    val additionalSourcePhotos: List<PhotoItem>? = null,
    val sourcePageHashes: List<String>? = null,
    // 0-based page indices each item was read from, in the order of items.
    val itemSourcePages: List<Set<Int>>? = null,
    val pendingEntries: List<MedicalDocumentPendingEntry>? = null,
    val transmission: MedicalDocumentTransmission? = null,
    val sourceOnlyConfirmed: Boolean? = null,
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
