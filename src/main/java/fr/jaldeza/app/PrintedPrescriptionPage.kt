package fr.jaldeza.app

/** Separates a page's prescription rows from its remaining text. */
data class PrintedPrescriptionPage(val rows: List<MedicalDocumentEntry>, val remainingText: String)
