/*
 * Keeps a medical document photo in encrypted app storage and identifies it by a SHA-256 hex
 * fingerprint of its bytes. A multi-page batch gets a combined fingerprint. Storing hashes the
 * source first, then copies it and reads its display rotation.
 */
package fr.jaldeza.app

import android.content.Context
import android.media.ExifInterface
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

fun medicalDocumentSourceHash(source: File): String {
    // Missing or empty sources, and sources over 26,215,424 bytes, are rejected before anything is
    // read.
    if (!source.isFile || source.length() !in 1L..26_215_424L) {
        throw IllegalArgumentException("Document source introuvable.")
    }
    // Le contenu lu est effacé de la mémoire une fois l'empreinte calculée.
    val bytes = readStoredFileBytes(source)
    return try {
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { byte -> "%02x".format(byte) }
    } finally {
        bytes.fill(0)
    }
}

fun medicalDocumentBatchHash(pageHashes: List<String>): String {
    require(pageHashes.isNotEmpty())
    // A single page keeps its own hash. Otherwise duplicates are removed and the rest sorted, so
    // ["b","a","a"] and ["a","b"] both hash "a\nb".
    if (pageHashes.size == 1) return pageHashes.single()
    return MessageDigest.getInstance("SHA-256")
        .digest(pageHashes.distinct().sorted().joinToString("\n").toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }
}

suspend fun storeMedicalDocumentSource(
    context: Context,
    source: File
): Pair<PhotoItem, String> {
    val destinationDir = File(context.filesDir, "medical_documents")
    val destination = File(destinationDir, "${UUID.randomUUID()}.jpg.amb")
    return withMedicalDocumentFile(destination) {
        // Hashing first means a rejected source throws before the directory is created or anything
        // is copied.
        val hash = medicalDocumentSourceHash(source)
        if (!destinationDir.isDirectory && !destinationDir.mkdirs()) {
            throw IllegalStateException("Impossible de préparer le stockage du document.")
        }
        if (!copyToEncryptedStorage(context, source, destination)) {
            throw IllegalStateException("Impossible de conserver le document chiffré.")
        }
        // Rotation is read from the unencrypted source file, not the stored copy.
        PhotoItem(
            category = "Document médical",
            path = destination.absolutePath,
            dateTime = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date()),
            rotationDegrees = medicalDocumentRotation(source.absolutePath)
        ) to hash
    }
}

fun medicalDocumentRotation(path: String): Int = pendingCaptureRotation(File(path))
    ?: runCatching {
    when (ExifInterface(path).getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
    )) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}.getOrDefault(0)
