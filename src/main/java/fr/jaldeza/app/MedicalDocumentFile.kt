/*
 * Runs a file write on a dispatcher, IO by default, and deletes the target if it throws before
 * rethrowing.
 */
package fr.jaldeza.app

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> withMedicalDocumentFile(
    target: File,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    write: () -> T
): T = try {
    withContext(dispatcher) { write() }
} catch (error: Exception) {
    runCatching { target.delete() }
    throw error
}
