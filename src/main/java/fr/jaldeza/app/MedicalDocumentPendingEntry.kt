package fr.jaldeza.app

import java.io.Serializable

/** Mention extraite d'un document, avec les pages dont elle provient. */
data class MedicalDocumentPendingEntry(
    val entry: MedicalDocumentEntry,
    val sourcePages: Set<Int>,
    val layoutKey: String? = null,
    val secondaryOcr: SecondaryOcrReviewItem? = null,
    val secondaryConflictIds: Set<String>? = null
) : Serializable {
    /**
     * Fixes the serialized version. Changing it makes previously serialized entries unreadable.
     */
    companion object {
        const val serialVersionUID = 1L
    }
}
