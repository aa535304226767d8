package fr.jaldeza.app

import android.content.Context
import java.io.File
import java.io.Serializable

/** A bilan as it left the tablet (sent, queued or shared as PDF), with when and how. */
data class BilanHistoryEntry(val recordedAt: String, val outcome: String, val bilan: BilanData) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

private fun bilanHistoryDir(context: Context) = File(context.filesDir, "bilan_history")

/** Sealed like the drafts, since it holds the whole bilan; false when it could not be written. */
fun recordBilanHistory(context: Context, bilan: BilanData, outcome: String): Boolean =
    writeSealedObject(
        context,
        newSealedRecordFile(bilanHistoryDir(context), ".history.amb"),
        BilanHistoryEntry(currentDateTime(), outcome, bilan)
    )

fun bilanHistory(context: Context): List<BilanHistoryEntry> =
    sealedRecordFiles(bilanHistoryDir(context)).mapNotNull { readSealedObject(context, it) as? BilanHistoryEntry }
