/*
 * Describes one photographed page by category, path, date and rotation; from builds it from a
 * PhotoItem.
 */
package fr.jaldeza.app

data class FreshAnalysisPage(
    val category: String,
    val path: String,
    val date: String,
    val rotation: Int,
) {
    companion object {
        /**
         * Takes dateTime as date and rotationDegrees as rotation.
         */
        fun from(photo: PhotoItem) = FreshAnalysisPage(
            photo.category, photo.path, photo.dateTime, photo.rotationDegrees
        )
    }
}
