/*
 * Unpacks a zip stream into an empty directory, accepting only the expected files plus an optional
 * LICENSE.txt and checking the size of each one. It throws IllegalArgumentException on any invalid
 * entry. Each expected file must match its declared byte count and lowercase SHA-256 hex exactly.
 * Cancellation is checked before each entry and each buffer read. onBytes receives the cumulative
 * byte count.
 */
package fr.jaldeza.app

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Insertion-ordered map of the two required file names to their exact size and digest, used as the
 * default expected set.
 */
val handwritingModelFiles = linkedMapOf(
    "GLM-OCR-Q8_0.gguf" to HandwritingModelFile(
        950_433_408L,
        "45bc244a6446aff850521dc41f18bc8d7105ad5f0c2c8c28af04e7cc4f4d50b1",
    ),
    "mmproj-GLM-OCR-Q8_0.gguf" to HandwritingModelFile(
        484_403_648L,
        "9c4b58e33e316ed142eb5dcb41abec3844d3e6e5dc361ffb782c3fa9d175141f",
    ),
)

suspend fun extractHandwritingModelBundle(
    input: InputStream,
    destination: File,
    expected: Map<String, HandwritingModelFile> = handwritingModelFiles,
    onBytes: suspend (Long) -> Unit = {},
) {
    require(expected.isNotEmpty())
    // Rejecting separators and dot names keeps each key a plain file name directly under
    // destination.
    require(expected.keys.none { "/" in it || "\\" in it || it == "." || it == ".." })
    // destination must already exist and be empty, and a null listing counts as empty.
    require(destination.isDirectory && destination.listFiles().orEmpty().isEmpty())
    val seen = mutableSetOf<String>()
    var total = 0L
    ZipInputStream(input).use { zip ->
        while (true) {
            coroutineContext.ensureActive()
            val entry = zip.nextEntry ?: break
            // seen.add returns false for a repeated name, so duplicates fail here.
            if (entry.isDirectory || !seen.add(entry.name))
                throw IllegalArgumentException("Fichier du modèle invalide ou dupliqué.")
            val model = expected[entry.name]
            if (model == null && entry.name != "LICENSE.txt") {
                throw IllegalArgumentException("Fichier non autorisé dans le modèle.")
            }
            // LICENSE.txt is capped at 65,536 bytes, and an expected file is capped at its
            // declared size, so oversize data fails mid-stream.
            val limit = model?.bytes ?: (64 * 1024L)
            val digest = MessageDigest.getInstance("SHA-256")
            var size = 0L
            // Resetting to total per entry means, for example, 3 MiB unreported at an entry's end
            // delays the next report until total reaches 7 MiB.
            var reported = total
            val target = File(destination, entry.name)
            // The entry must land directly inside the destination directory.
            require(target.canonicalFile.parentFile == destination.canonicalFile)
            target.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = zip.read(buffer)
                    if (read < 0) break
                    size += read
                    if (size > limit) {
                        throw IllegalArgumentException("Fichier du modèle trop volumineux.")
                    }
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    total += read
                    if (total - reported >= 4L * 1024 * 1024) {
                        onBytes(total)
                        reported = total
                    }
                }
            }
            if (model != null) {
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                // A too-short file passes the cap but fails this size check.
                if (size != model.bytes || hash != model.sha256) {
                    throw IllegalArgumentException("Le modèle ne correspond pas à la version vérifiée.")
                }
            }
            zip.closeEntry()
        }
    }
    // LICENSE.txt stays optional, and only the expected names are required.
    if (!seen.containsAll(expected.keys))
        throw IllegalArgumentException("Modèle incomplet.")
    // A final report always gives the exact total.
    onBytes(total)
}
