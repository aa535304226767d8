/*
 * IOException carrying the failed capture stage, with message plus stage-name tag.
 */
package fr.jaldeza.app

import java.io.IOException

class PhotoCaptureException(
    val stage: PhotoCaptureStage,
    cause: Exception? = null
) : IOException("${stage.message} [PHOTO_${stage.name}]", cause)
