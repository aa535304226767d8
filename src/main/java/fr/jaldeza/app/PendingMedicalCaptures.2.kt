package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest

/**
 * The key hashes the mission id with the patient's name and birth date, so editing any of them
 * hides captures kept under the old key. A blank mission id throws.
 */
internal fun captureOwnerKey(b: BilanData): String {
    require(!b.missionTrackingId.isNullOrBlank()) { "Ouvrez une mission avant le scan." }
    return captureDigest(
        canonicalReportValue(
            listOf(b.missionTrackingId, b.nom, b.prenom, b.dateNaissance)
        ).toByteArray(Charsets.UTF_8)
    )
}

/**
 * Lowercase hex: always 64 characters for SHA-256.
 */
internal fun captureDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun pendingMedicalCaptures(context: Context, b: BilanData): PendingMedicalCaptures =
    PendingMedicalCaptures(
        File(context.filesDir, "medical_capture_pending"),
        File(context.filesDir, "medical_capture_incoming"),
        captureOwnerKey(b),
        { source, target ->
            if (!copyToEncryptedStorage(context, source, target)) {
                error("Conservation chiffrée impossible. Source précédente conservée.")
            }
        },
        ::readStoredFileBytes,
        { file ->
            // Marqueur JPEG de fin d'image (EOI), puis décodage réel du fichier.
            val marker = RandomAccessFile(file, "r").use { raf ->
                raf.seek(file.length() - 2)
                raf.readUnsignedShort()
            }
            // The cheap two-byte check runs first; only then is a small bitmap decoded, and it is
            // recycled at once.
            marker == 0xFFD9 &&
                decodePhotoBitmap(context, file.absolutePath, 128, 0)?.also(Bitmap::recycle) != null
        }
    )

/**
 * Any name not matching exactly gives null, and the rotation can only be 0, 90, 180 or 270.
 */
internal fun pendingCaptureRotation(file: File): Int? =
    Regex("[0-9]{8}_[a-f0-9-]{36}_r(0|90|180|270)_[a-f0-9]{64}\\.jpg\\.amb")
        .matchEntire(file.name)?.groupValues?.get(1)?.toInt()

/**
 * Any failure, such as no open mission, gives the "to verify" warning instead of blocking the
 * report.
 */
internal fun pendingScannerWarnings(context: Context, b: BilanData): List<String> = runCatching {
    if (pendingMedicalCaptures(context, b).hasPending() || hasPendingFieldScans(context, b)) listOf(
        "Scanner : pages conservées sur cet appareil, non intégrées au bilan. " +
            "Reprendre le scan ou l'abandonner."
    ) else emptyList()
}.getOrDefault(listOf("Scanner : conservation locale à vérifier. La saisie du bilan reste possible."))
internal fun pendingFieldCaptures(
    context: Context,
    b: BilanData,
    fieldLabel: String
): PendingMedicalCaptures {
    val owner = captureOwnerKey(b)
    // The label is trimmed first, so labels that differ only by outer spaces share the same
    // captures.
    val field = captureDigest(fieldLabel.trim().toByteArray(Charsets.UTF_8))
    return PendingMedicalCaptures(
        File(context.filesDir, "medical_capture_fields/$owner"),
        File(context.filesDir, "medical_capture_incoming/fields/$owner"),
        field,
        { source, target ->
            if (!copyToEncryptedStorage(context, source, target)) {
                error("Conservation chiffrée impossible.")
            }
        },
        ::readStoredFileBytes,
        { file ->
            // Marqueur JPEG de fin d'image (EOI), puis décodage réel du fichier.
            val marker = RandomAccessFile(file, "r").use { raf ->
                raf.seek(file.length() - 2)
                raf.readUnsignedShort()
            }
            marker == 0xFFD9 &&
                decodePhotoBitmap(context, file.absolutePath, 128, 0)?.also(Bitmap::recycle) != null
        }
    )
}

/**
 * Only visible regular files inside non-symlink subfolders count. Files placed directly under the
 * root are ignored.
 */
private fun hasPendingFieldScans(context: Context, b: BilanData): Boolean {
    val owner = captureOwnerKey(b)
    return listOf(
        File(context.filesDir, "medical_capture_fields/$owner"),
        File(context.filesDir, "medical_capture_incoming/fields/$owner")
    ).any { root ->
        root.listFiles().orEmpty()
            .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
            .any { it.listFiles().orEmpty().any { file -> file.isFile && !file.name.startsWith(".") } }
    }
}
