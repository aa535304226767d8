/*
 * One paragraph of text with the page numbers it came from, serializable with Java serialization.
 */
package fr.jaldeza.app

import java.io.Serializable

data class MedicalDocumentTransmissionParagraph(
    val text: String,
    val pages: List<Int>
) : Serializable {
    companion object { const val serialVersionUID = 1L }
}
