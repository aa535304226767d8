/*
 * Validates a camera photo and moves it into encrypted storage as one transaction. The Context
 * overload supplies the image, space, encryption and readback checks, then delegates to the core
 * overload, which runs every check in stage order, tags failures and cleans up files.
 */
package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * True only when the bilan is open, has a non-blank tracking id, and its owner key equals a
 * non-blank expected owner.
 */
internal fun canAttachCapturedPhoto(current: BilanData, expectedOwner: String): Boolean =
    !current.bilanCloture && !current.missionTrackingId.isNullOrBlank() &&
        expectedOwner.isNotBlank() && captureOwnerKey(current) == expectedOwner

/** Conserve une photo camera uniquement apres preuve de source, persistance et relecture. */
internal fun storeCapturedPhoto(
    context: Context,
    source: File,
    destination: File,
    ownerIsCurrent: () -> Boolean,
    persist: () -> Boolean
) {
    storeCapturedPhoto(
        source,
        destination,
        ownerIsCurrent,
        {
            // A bounds-only decode reads dimensions without loading pixels; an undecodable file
            // leaves width or height non-positive.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.absolutePath, options)
            options.outWidth > 0 && options.outHeight > 0
        },
        { minOf(context.filesDir.usableSpace, context.cacheDir.usableSpace) },
        { copyToEncryptedStorage(context, source, destination) },
        { decodePhotoBitmap(context, destination.absolutePath, 256)?.also(Bitmap::recycle) != null },
        persist
    )
}

/**
 * La source camera est une frontiere non fiable. Chaque etape echouee est signalee avec son
 * etape et supprime la source et la destination ; en cas de succes seule la source est supprimee.
 */
internal fun storeCapturedPhoto(
    source: File,
    destination: File,
    ownerIsCurrent: () -> Boolean,
    imageIsReadable: () -> Boolean,
    availableBytes: () -> Long,
    encrypt: () -> Boolean,
    readBack: () -> Boolean,
    persist: () -> Boolean
) {
    // Breaking this throws IllegalArgumentException before the try, so neither file is deleted.
    require(source.canonicalPath != destination.canonicalPath && !destination.exists())
    // Updated before each check so a wrapped unexpected exception names the step that was running.
    var stage = PhotoCaptureStage.OWNER
    try {
        try {
            if (!ownerIsCurrent()) throw PhotoCaptureException(stage)
            stage = PhotoCaptureStage.SOURCE
            if (!source.isFile || source.length() <= 0L) throw PhotoCaptureException(stage)
            stage = PhotoCaptureStage.IMAGE
            if (!imageIsReadable()) throw PhotoCaptureException(stage)
            stage = PhotoCaptureStage.SPACE
            // Twice the source plus 1 MiB, so a 3 MiB photo needs 7 MiB; a size that would
            // overflow gives null and fails as SPACE.
            val required = source.length().takeIf { it <= (Long.MAX_VALUE - 1024L * 1024) / 2 }
                ?.times(2)?.plus(1024L * 1024)
            if (required == null || availableBytes() < required) throw PhotoCaptureException(stage)
            stage = PhotoCaptureStage.ENCRYPTION
            if (!encrypt()) throw PhotoCaptureException(stage)
            stage = PhotoCaptureStage.READBACK
            if (!readBack()) throw PhotoCaptureException(stage)
            // Rechecked after the slow steps so a change during them stops persistence.
            stage = PhotoCaptureStage.OWNER
            if (!ownerIsCurrent()) throw PhotoCaptureException(stage)
            stage = PhotoCaptureStage.PERSISTENCE
            if (!persist()) throw PhotoCaptureException(stage)
        } catch (e: PhotoCaptureException) { throw e }
        catch (e: Exception) { throw PhotoCaptureException(stage, e) }
    } catch (e: Throwable) {
        // Any throwable, errors included, removes both files before rethrowing; delete results are
        // ignored.
        destination.delete()
        source.delete()
        throw e
    }
    // On success the encrypted destination stays and only the source is removed.
    source.delete()
}
