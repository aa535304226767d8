/*
 * Maps a photo to medicalDocumentSourceHash of the file at its path.
 */
package fr.jaldeza.app

import java.io.File

internal object PhotoSourceHash : (PhotoItem) -> String {
    override fun invoke(it: PhotoItem): String = medicalDocumentSourceHash(File(it.path))
}
