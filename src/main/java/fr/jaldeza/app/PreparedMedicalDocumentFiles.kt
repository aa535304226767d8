/*
 * Tracks document files created in one directory and deletes them unless they were handed to a
 * draft. A directory listing taken at construction separates new files from existing ones. track
 * records qualifying paths, beginDraftWrite turns cleanup off, and releaseUncommitted deletes the
 * rest except protected paths.
 */
package fr.jaldeza.app

import java.io.File

class PreparedMedicalDocumentFiles(
    private val directory: File,
) {
    /**
     * A null listing means no file is ever tracked.
     */
    private val before = if (!directory.exists()) emptySet() else directory.list()?.toSet()
    private val owned = linkedSetOf<File>()
    private var handedToDraft = false

    fun track(path: String) {
        val file = File(path)
        if (before != null &&
            file.parentFile == directory &&
            file.name !in before &&
            createdDocumentName.matches(file.name) &&
            file.canonicalFile == File(directory.canonicalFile, file.name)
        ) {
            owned += file
        }
    }

    fun beginDraftWrite() {
        handedToDraft = true
    }

    fun releaseUncommitted(protectedPaths: Set<String>) {
        if (handedToDraft) return
        owned.filterNot { it.absolutePath in protectedPaths }.forEach(File::delete)
    }

    private companion object {
        val createdDocumentName = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg\\.amb"
        )
    }
}
