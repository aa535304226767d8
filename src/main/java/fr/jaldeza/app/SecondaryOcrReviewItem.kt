package fr.jaldeza.app

import java.io.Serializable

/**
 * Etat d'une revue OCR secondaire, copiable et sérialisable.
 */
data class SecondaryOcrReviewItem(
    val entry: MedicalDocumentEntry,
    val pageIndex: Int,
    val primaryIndexes: Set<Int>,
    val reason: String,
    val uncertainty: String,
    val region: SecondaryOcrRegion?,
    val sourceHash: String,
    val id: String,
    // Rotation de la source : la région n'est affichée que si la rotation
    // affichée est la même.
    val sourceRotationDegrees: Int? = null
) : Serializable {
    /**
     * Returns null when the source rotation is unknown or differs from the displayed one, so a
     * region is never drawn over a differently turned page.
     */
    fun regionForDisplay(displayedRotation: Int): SecondaryOcrRegion? =
        region.takeIf { sourceRotationDegrees != null && sourceRotationDegrees == displayedRotation }

    companion object {
        const val serialVersionUID = 1L
    }
}
