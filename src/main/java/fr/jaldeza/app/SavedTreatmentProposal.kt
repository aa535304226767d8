/*
 * Bundles a pending entry and a medical document entry as one saved value.
 */
package fr.jaldeza.app

data class SavedTreatmentProposal(
    val pending: MedicalDocumentPendingEntry,
    val entry: MedicalDocumentEntry
)
