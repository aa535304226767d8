/*
 * Wraps one document entry with keyed forms of its quote, text, anchor, medication name and detail
 * fields, all computed once at construction, so that two rows can be compared cheaply.
 * sameClinicalItem compares category, text, name and fields but ignores the quote, and agreesWith
 * adds the quote. uncertaintyComparedWith reports the first kind of difference it finds between
 * the two rows.
 */
package fr.jaldeza.app

internal class ReviewRow(
    val item: MedicalDocumentEntry,
    val index: Int
) {
    val quote = reviewKey(item.sourceQuote)
    val text = reviewKey(item.text)
    val anchor = reviewAnchor(text)
    /**
     * The name is keyed only for medication categories. A blank medicationName falls back to a
     * detected name only when exactly one is detected; otherwise the name is empty.
     */
    val name = if (item.category in medicationDocumentCategories) {
        reviewKey(item.medicationName.ifBlank {
            detectedPrescriptionMedicationNames(item.text).singleOrNull().orEmpty()
        })
    } else {
        ""
    }
    /**
     * The positions here must match the labels list in uncertaintyComparedWith: dose, route,
     * frequency, duration, then date.
     */
    val fields = listOf(item.dose, item.route, item.frequency, item.duration, item.date)
        .map(::reviewKey)

    fun sameClinicalItem(other: ReviewRow): Boolean =
        item.category == other.item.category &&
            text == other.text &&
            name == other.name &&
            fields == other.fields

    fun agreesWith(other: ReviewRow): Boolean =
        quote == other.quote && sameClinicalItem(other)

    /**
     * The checks run in priority order: category, then negation, then name, then fields. For
     * example, a dose that is set here but blank in other gives "Dosage à compléter".
     */
    fun uncertaintyComparedWith(other: ReviewRow): String {
        if (other.item.category != item.category) return "Rubrique ou personne concernée à vérifier"
        if (reviewNegation.containsMatchIn(text) != reviewNegation.containsMatchIn(other.text)) {
            return "Négation à vérifier"
        }
        if (name != other.name) return "Nom du médicament à vérifier"
        val labels = listOf("Dosage", "Voie", "Fréquence", "Durée", "Date")
        val differing = fields.indices.filter { fields[it] != other.fields[it] }
        if (differing.isNotEmpty()) {
            return differing.joinToString(" · ") { index ->
                if (other.fields[index].isBlank() && fields[index].isNotBlank()) {
                    "${labels[index]} à compléter"
                } else {
                    "${labels[index]} à vérifier"
                }
            }
        }
        // This is reached when category, negation, name and every field match, so only the wording
        // differs.
        return "Lectures différentes sur le passage"
    }
}
