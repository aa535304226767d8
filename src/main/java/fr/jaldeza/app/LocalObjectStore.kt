package fr.jaldeza.app

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Reads an object written by [writeSealedObject]. The route-sheet stream also accepts files a
 * minified build wrote, and readStoredFileBytes takes plain files as well as sealed ones. Null when
 * the file is missing or unreadable: callers then start from empty rather than crash.
 */
internal fun readSealedObject(context: Context, file: File): Any? {
    if (!file.isFile) return null
    bindStoredFileKey(context)
    val bytes = runCatching { readStoredFileBytes(file) }.getOrNull() ?: return null
    return try {
        RouteSheetCompatibleObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    } catch (e: Exception) {
        null
    } finally {
        bytes.fill(0)
    }
}

/** Seals one serialisable value into file (whole-file replace); false when it cannot be written. */
internal fun writeSealedObject(context: Context, file: File, value: Serializable): Boolean {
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

/** Lists kept as ArrayList on disk, so what is read back is a plain serialisable list. */
internal inline fun <reified T> readSealedList(context: Context, file: File): List<T> =
    (readSealedObject(context, file) as? List<*>)?.filterIsInstance<T>().orEmpty()

internal fun writeSealedList(context: Context, file: File, values: List<Serializable>): Boolean =
    writeSealedObject(context, file, ArrayList(values))

/** The app's own folder for the crew's operational records (service, sheets, checks, queue). */
internal fun operationalDir(context: Context, name: String): File = File(context.filesDir, "operations/$name")
