/*
 * Holds a titled document as an ordered list of paragraphs, serializable with Java serialization
 * so it can travel as one value.
 */
package fr.jaldeza.app

import java.io.Serializable

data class MedicalDocumentTransmission(
    val title: String,
    val paragraphs: List<MedicalDocumentTransmissionParagraph>
) : Serializable {
    companion object { const val serialVersionUID = 1L }
}
