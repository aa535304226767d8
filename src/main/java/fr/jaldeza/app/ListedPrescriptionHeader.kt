package fr.jaldeza.app

internal data class ListedPrescriptionHeader(
    val start: MedicalOcrCell,
    val name: MedicalOcrCell,
    val unit: MedicalOcrCell,
    val end: MedicalOcrCell,
    val times: List<ListedPrescriptionColumn>,
    val other: ListedPrescriptionColumn?
) {
    val baseline: Double get() = start.y
    /**
     * Third of the four sorted heights, so one tall outlier is ignored: heights 10, 12, 14, 30
     * give 14.
     */
    val scale: Double get() = listOf(start.height, name.height, unit.height, end.height).sorted()[2].toDouble()
    fun y(cell: MedicalOcrCell): Double {
        // Correct the cell's y for the slope of the header line between start and end
        return cell.y - (end.y - start.y) * (cell.centerX - start.centerX) / (end.centerX - start.centerX)
    }
}
