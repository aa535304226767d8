/*
 * Holds a source photo's identifying details and tests a given photo against them.
 */
package fr.jaldeza.app

data class EcgReviewSource(
    val path: String,
    val category: String,
    val dateTime: String,
    val rotationDegrees: Int,
    val sha256: String
) {
    /**
     * Requires a category starting with "ECG", ignoring case; sha256 is not compared.
     */
    fun matches(photo: PhotoItem): Boolean =
        photo.category.startsWith("ECG", ignoreCase = true) &&
            path == photo.path &&
            category == photo.category &&
            dateTime == photo.dateTime &&
            rotationDegrees == photo.rotationDegrees
}
