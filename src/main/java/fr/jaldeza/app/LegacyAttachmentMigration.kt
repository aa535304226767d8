/*
 * Seals a plain attachment only when it is a regular, non-link file under one of the owned
 * directories and is not already encrypted. The caller-supplied checks must then confirm that the
 * sealed copy is encrypted and has the same plain checksum before the copy atomically replaces the
 * source.
 */
package fr.jaldeza.app

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Encrypts a plain attachment inside one of the owned directories by sealing it into a
// temporary sibling, verifying the copy, then atomically replacing the original.
@Throws(IOException::class)
internal fun protectLegacyAttachmentInPlace(
    source: File,
    ownedDirectories: List<File>,
    isEncrypted: (File) -> Boolean,
    plainChecksum: (File) -> String,
    seal: (File, File) -> Boolean,
) {
    if (!source.isFile || Files.isSymbolicLink(source.toPath())) return
    val canonical = source.canonicalFile
    // Comparing canonical paths resolves '..' segments and linked parent directories before the
    // ownership test.
    if (ownedDirectories.none { canonical.toPath().startsWith(it.canonicalFile.toPath()) }) return
    if (isEncrypted(canonical)) return

    val expectedChecksum = plainChecksum(canonical)
    val temporary = File.createTempFile(".jaldeza-seal-", ".part", canonical.parentFile)
    try {
        if (!seal(canonical, temporary) || !isEncrypted(temporary) ||
            plainChecksum(temporary) != expectedChecksum
        ) throw IOException("Copie chiffrée non vérifiée.")
        RandomAccessFile(temporary, "rw").use { it.fd.sync() }
        // Re-checking the source after sealing prevents a file that changed in the meantime from
        // being replaced by a stale copy.
        if (!canonical.isFile || Files.isSymbolicLink(canonical.toPath()) ||
            isEncrypted(canonical) || plainChecksum(canonical) != expectedChecksum
        ) throw IOException("La source a changé.")
        Files.move(
            temporary.toPath(),
            canonical.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (throwable: Throwable) {
        temporary.delete()
        throw throwable
    }
    // The move has already taken the temporary path, so this delete usually finds nothing.
    temporary.delete()
}
