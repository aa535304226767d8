/*
 * Bundles one page's OCR cells and dimensions with optional metadata; only pageIndex, cells, width
 * and height lack defaults.
 */
package fr.jaldeza.app

data class SecondaryOcrPageEvidence(
    val pageIndex: Int,
    val cells: List<MedicalOcrCell>,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int = 0,
    val biology: Boolean = false,
    val sourceHash: String = "",
    val primaryCells: List<MedicalOcrCell> = emptyList(),
    val text: String = "",
    val sourceRotationDegrees: Int? = null,
)
