package fr.jaldeza.app

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.UUID

/** Seals a serialised record as the current draft is sealed; false when it cannot be written. */
internal fun writeSealedRecord(context: Context, value: Serializable, file: File): Boolean {
    val bytes = try {
        ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(value) } }.toByteArray()
    } catch (e: Exception) {
        return false
    }
    return try {
        writeEncryptedBytes(context, bytes, file)
        true
    } catch (e: Exception) {
        false
    } finally {
        bytes.fill(0)
    }
}

/** The record sealed in [file], or null when it cannot be opened (a damaged file is skipped, not fatal). */
internal fun readSealedRecord(context: Context, file: File): Any? {
    bindStoredFileKey(context)
    val bytes = try {
        readStoredFileBytes(file)
    } catch (e: Exception) {
        return null
    }
    return try {
        ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    } catch (e: Exception) {
        null
    } finally {
        bytes.fill(0)
    }
}

/** Sealed files of [dir], newest first: their names start with the time they were written. */
internal fun sealedRecordFiles(dir: File): List<File> =
    dir.listFiles { file -> file.isFile && file.name.endsWith(".amb") }.orEmpty().sortedByDescending { it.name }

internal fun newSealedRecordFile(dir: File, suffix: String): File =
    File(dir, "${"%013d".format(System.currentTimeMillis())}_${UUID.randomUUID()}$suffix")

/** A draft set aside when another bilan took the screen; its file goes once it is reopened. */
class ArchivedDraft(val file: File, val bilan: BilanData)

private fun archivedDraftsDir(context: Context) = File(context.filesDir, "bilan_drafts/archive")

/**
 * Keeps [bilan] among the drafts, sealed like the current one. An empty bilan has nothing to keep;
 * false means the draft could not be kept, so it must not be replaced.
 */
fun archiveDraft(context: Context, bilan: BilanData?): Boolean =
    bilan == null || bilan == BilanData() ||
        writeSealedRecord(context, bilan, newSealedRecordFile(archivedDraftsDir(context), ".bilan.amb"))

fun archivedDrafts(context: Context): List<ArchivedDraft> =
    sealedRecordFiles(archivedDraftsDir(context)).mapNotNull { file ->
        (readSealedRecord(context, file) as? BilanData)?.let { ArchivedDraft(file, it) }
    }
