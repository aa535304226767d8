/*
 * Computes, once per entry, the keyed texts and extracted values used to compare entries: clinical
 * and source keys, medication, dose, printed name, numbers, timings and negation. Initializers run
 * in declaration order, so each one reads only the properties declared above it.
 */
package fr.jaldeza.app

internal class PrintedCheckRow(val index: Int, val item: MedicalDocumentEntry, val pages: Set<Int>) {
    val source = printedTextKey(item.sourceQuote)
    /**
     * Medication entries are keyed first, then decimals and then dates are normalized; other
     * categories are only keyed.
     */
    val clinical = (if (item.category in medicationDocumentCategories) {
        normalizePrintedDates(
            normalizePrintedDecimals(
                printedTextKey(
                    item.text.lineSequence().joinToString("\n") { line ->
                        if (item.frequency.isNotBlank() && line.trim() == item.frequency.trim()) {
                            normalizePrintedPrescriptionTableTimes(line)
                        } else {
                            line
                        }
                    },
                ),
            ),
        )
    } else {
        printedTextKey(item.text)
    })
    val anchor = comparisonAnchor(clinical)
    val medication = printedTextKey(
        item.medicationName.ifBlank {
            if (item.category in medicationDocumentCategories) {
                // Used only when exactly one name is detected; none or several give an empty name.
                detectedPrescriptionMedicationNames(item.text).singleOrNull().orEmpty()
            } else {
                ""
            }
        },
    )
    private val firstClinicalLine = printedTextKey(item.text.lineSequence().firstOrNull().orEmpty())
    private val literalDose = if (item.category in medicationDocumentCategories && item.dose.isBlank()) {
        // Two or more dose matches on the first line also give null.
        printedDose.findAll(firstClinicalLine).singleOrNull()
    } else {
        null
    }
    val dose = item.dose.ifBlank { literalDose?.value.orEmpty() }
    val hasCompleteDose = if (item.dose.isNotBlank()) {
        true
    } else {
        literalDose?.let { match ->
            val before = firstClinicalLine.substring(0, match.range.first)
            val after = firstClinicalLine.substring(match.range.last + 1).trimStart()
            // A digit before the dose, or a following '/' or '+', marks the dose as incomplete.
            !before.any { it.isDigit() } && !after.startsWith('/') && !after.startsWith('+')
        } ?: false
    }
    private val firstLine = printedTextKey(item.sourceQuote.lineSequence().firstOrNull().orEmpty())
    val printedName = printedDose.find(firstLine)
        ?.let { dose ->
            firstLine.substring(0, dose.range.first).trim()
                .takeIf { it.length in 5..60 && it.any(Char::isLetter) && it.count { char -> char == ' ' } <= 2 }
        }
        .orEmpty()
    val nameContext = if (printedName.isNotBlank()) source.removePrefix(printedName).trim() else ""
    val numbers = printedNumbers.findAll(clinical).map { dosageKey(it.value) }.toList()
    val timing = printedTiming.findAll(clinical).map { it.value }.toSet()
    val negation = printedNegation.containsMatchIn(clinical)
}
