package fr.jaldeza.app

import android.content.Context
import java.io.File
import java.util.UUID

/** Sealed files of [dir], newest first: their names start with the time they were written. */
internal fun sealedRecordFiles(dir: File): List<File> =
    dir.listFiles { file -> file.isFile && file.name.endsWith(".amb") }.orEmpty().sortedByDescending { it.name }

internal fun newSealedRecordFile(dir: File, suffix: String): File =
    File(dir, "${"%013d".format(System.currentTimeMillis())}_${UUID.randomUUID()}$suffix")

/** A draft set aside when another bilan took the screen; its file goes once it is reopened. */
class ArchivedDraft(val file: File, val bilan: BilanData)

private fun archivedDraftsDir(context: Context) = File(context.filesDir, "bilan_drafts/archive")

/** Nothing of a patient yet: the crew that updateBilan takes from the service is not enough. */
internal fun BilanData.isEmptyBilan(): Boolean = copy(equipage = "") == BilanData()

/**
 * Keeps [bilan] among the drafts, sealed like the current one. An empty bilan has nothing to keep;
 * false means the draft could not be kept, so it must not be replaced.
 */
fun archiveDraft(context: Context, bilan: BilanData?): Boolean =
    bilan == null || bilan.isEmptyBilan() ||
        writeSealedObject(context, newSealedRecordFile(archivedDraftsDir(context), ".bilan.amb"), bilan)

fun archivedDrafts(context: Context): List<ArchivedDraft> =
    sealedRecordFiles(archivedDraftsDir(context)).mapNotNull { file ->
        (readSealedObject(context, file) as? BilanData)?.let { ArchivedDraft(file, it) }
    }
