/*
 * Deletes known files from a fixed set of voice-model directories under a root and counts them.
 */
package fr.jaldeza.app

import java.io.File

/**
 * Removes only cleanly identified local voice model files, then prunes
 * directories that become empty. Returns the number of files deleted.
 */
fun cleanupRetiredLocalVoiceModels(noBackupRoot: File): Int {
    // Resolving the root first lets the canonical and absolute paths below be compared on equal
    // terms.
    val root = noBackupRoot.canonicalFile
    // For the parakeet directory, each listed file is matched together with its ".part" variant.
    val canonicalLocations = mapOf(
        "voice-ai" to listOf("gemma-3n-e2b.task", "gemma-import.tmp"),
        "parakeet-tdt-0.6b-v3-int8-2bda32ec" to
            listOf(
                "encoder.int8.onnx",
                "decoder.int8.onnx",
                "joiner.int8.onnx",
                "tokens.txt",
                "silero_vad.onnx",
                "bpe.vocab",
                "medical-context.txt"
            ).flatMap { listOf(it, "$it.part") }
    )
    var removed = 0
    canonicalLocations.forEach { (directoryName, fileNames) ->
        val directory = File(root, directoryName)
        // Skips a directory whose canonical path differs from its absolute path, as happens with a
        // symbolic link.
        if (!directory.isDirectory || directory.canonicalFile != directory.absoluteFile) return@forEach
        fileNames.forEach { name ->
            val file = File(directory, name)
            // Applies the same path check to each file, and counts a file only when the delete
            // succeeds.
            if (file.isFile && file.canonicalFile == file.absoluteFile && file.delete()) removed++
        }
        // Removes the directory only if it is empty after the file deletions; a null listing
        // leaves it untouched.
        directory.list()?.takeIf { it.isEmpty() }?.let { directory.delete() }
    }
    return removed
}
