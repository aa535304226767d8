/*
 * Treats an OCR header cell as a column, placed by its center and titled by its trimmed text.
 */
package fr.jaldeza.app

internal data class ListedPrescriptionColumn(val header: MedicalOcrCell) {
    val x get() = header.centerX
    val title get() = header.text.trim()
}
