/*
 * Serializable record of one extracted document fact; dossierText renders it as one line for the
 * dossier.
 */
package fr.jaldeza.app

import java.io.Serializable

data class MedicalDocumentEntry(
    val category: MedicalDocumentCategory,
    val text: String,
    val sourceQuote: String,
    val date: String = "",
    val medicationName: String = "",
    val dose: String = "",
    val route: String = "",
    val frequency: String = "",
    val duration: String = "",
    val uncertain: Boolean = false,
    val uncertaintyReason: String = ""
) : Serializable {
    fun dossierText(): String {
        val isMedicationEntry =
            category in medicationDocumentCategories
        // Medication categories show name, dose, route, frequency and duration, others only the
        // date; a value already in the text, ignoring case, is dropped, so text "Paracétamol 1 g"
        // with dose "1 g" and route "orale" gives "Paracétamol 1 g (Voie orale)".
        val fields = if (isMedicationEntry) {
            listOf(
                "Nom" to medicationName,
                "Dose" to dose,
                "Voie" to route,
                "Fréquence" to frequency,
                "Durée" to duration
            )
        } else {
            listOf("Date" to date)
        }.filter { (_, value) ->
            value.isNotBlank() && !text.contains(value, ignoreCase = true)
        }
        val details = fields.joinToString(" ; ") { (label, value) ->
            "$label $value"
        }
        return text.trim() + if (details.isBlank()) "" else " ($details)"
    }

    companion object {
        const val serialVersionUID = 1L
    }
}
