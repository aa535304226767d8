/*
 * Computes the lowercase hex SHA-256 of a file, read in 32 KiB chunks; a missing, non-regular,
 * empty or over-64 MiB file fails with IllegalArgumentException.
 */
package fr.jaldeza.app

import java.io.File
import java.security.MessageDigest

internal fun ecgSourceSha256(path: String): String {
    val file = File(path)
    require(file.isFile && file.length() in 1..(64L * 1024L * 1024L)) {
        "Source ECG absente ou trop volumineuse."
    }
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(32 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
