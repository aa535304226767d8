/*
 * Keeps original ECG PDFs on disk and checks them. Files go in a per-mission folder named by a
 * hash of the mission, and bytes are accepted only if they start with the PDF header and hash to
 * the expected value. An exported copy is compared byte by byte with the original. Page entries on
 * photos are grouped by document, and only complete, consistent sets are kept.
 */
package fr.jaldeza.app

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

const val MAX_NATIVE_ECG_BYTES = 15 * 1024 * 1024
const val MAX_NATIVE_ECG_PAGES = 12

private val nativePdfId = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
private val nativePdfSha = Regex("[a-f0-9]{64}")

/**
 * Returns 64 lowercase hex characters, two per digest byte, which is the form nativePdfSha
 * accepts.
 */
fun nativeEcgSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Hashing the mission gives a fixed-length hex folder name, whatever characters the mission text
 * holds.
 */
fun nativeEcgDirectory(files: File, mission: String): File {
    require(mission.isNotBlank())
    return File(
        File(files, "jaldeza_ecg_originals"),
        nativeEcgSha256(mission.toByteArray(Charsets.UTF_8))
    )
}

fun nativeEcgFile(files: File, mission: String, id: String): File {
    // Only a lowercase UUID-shaped id passes, so the file name is that id followed by ".pdf.amb".
    require(nativePdfId.matches(id))
    return File(nativeEcgDirectory(files, mission), "$id.pdf.amb")
}

fun validNativeEcgBytes(bytes: ByteArray, expectedHash: String): Boolean =
    bytes.size in 5..MAX_NATIVE_ECG_BYTES &&
        bytes[0] == '%'.code.toByte() &&
        bytes[1] == 'P'.code.toByte() &&
        bytes[2] == 'D'.code.toByte() &&
        bytes[3] == 'F'.code.toByte() &&
        bytes[4] == '-'.code.toByte() &&
        nativePdfSha.matches(expectedHash) &&
        nativeEcgSha256(bytes) == expectedHash

fun matchesExportedNativePdf(input: InputStream, original: ByteArray): Boolean {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var offset = 0
    return try {
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // Fails as soon as a read would run past the original's end; with a 10-byte original,
            // reads of 6 and then 6 fail on the second, since 6 > 4.
            if (count == 0 || count > original.size - offset) return false
            for (index in 0 until count) {
                if (buffer[index] != original[offset + index]) return false
            }
            offset += count
        }
        // A stream shorter than the original ends here and returns false.
        offset == original.size
    } finally {
        buffer.fill(0)
    }
}

private fun completePage(list: List<EcgOriginalPdfPage>): EcgOriginalPdfPage? {
    val first = list.first()
    if (!nativePdfId.matches(first.documentId) || !nativePdfSha.matches(first.sha256)) return null
    if (first.count !in 1..MAX_NATIVE_ECG_PAGES || list.size != first.count) return null
    if (list.any { it.count != first.count || it.sha256 != first.sha256 }) return null
    // Needs exactly the numbers 1 to count; with count 3, pages 1, 3, 3 sort to [1, 3, 3] and are
    // rejected.
    if (list.map { it.number }.sorted() != (1..first.count).toList()) return null
    return list.first { it.number == 1 }
}

fun completeNativeEcgPdfs(photos: List<PhotoItem>): List<EcgOriginalPdfPage> =
    photos
        .filter { it.category.startsWith("ECG", true) }
        .mapNotNull { it.ecgOriginalPdf }
        .groupBy { it.documentId }
        .values
        .mapNotNull(::completePage)

fun nativeEcgOwnerKey(bilan: BilanData): String =
    nativeEcgSha256(ecgReviewOwnerKey(bilan).toByteArray(Charsets.UTF_8))
