package fr.jaldeza.app

/**
 * Observations default to empty, so callers may supply only cells and notes.
 */
data class BiologyImageReread(
    val cells: List<MedicalOcrCell>,
    val notes: List<String>,
    val observations: List<BiologyCellImageRead> = emptyList(),
)
