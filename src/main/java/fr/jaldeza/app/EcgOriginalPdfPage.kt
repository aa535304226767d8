/*
 * Records one page of a stored ECG PDF: its document id, file hash, page number and total page
 * count.
 */
package fr.jaldeza.app

import java.io.Serializable

data class EcgOriginalPdfPage(
    val documentId: String,
    val sha256: String,
    val number: Int,
    val count: Int
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
