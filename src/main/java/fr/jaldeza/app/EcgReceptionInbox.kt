package fr.jaldeza.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

/** Where the FTP client writes; its files move up a level once their transfer completed. */
internal const val ECG_UPLOAD_STAGING = "en-cours"

/**
 * One folder per bilan reception code, named by its SHA-256 so that a code read back from a draft
 * never becomes a path segment. Blank codes are rejected.
 */
fun ecgReceptionDirectory(context: Context, receptionId: String): File {
    require(receptionId.isNotBlank())
    val digest = MessageDigest.getInstance("SHA-256").digest(receptionId.toByteArray(Charsets.UTF_8))
    return File(File(context.filesDir, "jaldeza_ecg_reception"), digest.joinToString("") { "%02x".format(it) })
}

/**
 * The PDF reports fully received for this reception code, oldest first. Transfers still running
 * stay in the staging folder and are not listed.
 */
fun receivedEcgReports(context: Context, receptionId: String): List<File> {
    if (receptionId.isBlank()) return emptyList()
    return ecgReceptionDirectory(context, receptionId).listFiles()
        ?.filter { it.isFile && it.extension.equals("pdf", ignoreCase = true) }
        ?.sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
        .orEmpty()
}
