/*
 * Serializable record of one captured photo: category, file path, timestamp text, rotation, and an
 * optional medical document or ECG PDF page.
 */
package fr.jaldeza.app

import java.io.Serializable

data class PhotoItem(
    val category: String,
    val path: String,
    val dateTime: String,
    val rotationDegrees: Int = 0,
    val medicalDocument: MedicalDocumentRecord? = null,
    val ecgOriginalPdf: EcgOriginalPdfPage? = null,
) : Serializable {
    companion object {
        const val serialVersionUID: Long = 2647234232935433223L
    }
}
