/*
 * Keeps the photographed pages of a scan in private storage until they are integrated, one
 * directory per owner key, with each page stored sealed under a name that carries its order, a
 * random id, its rotation and the SHA-256 of its plain content. Camera shots first go to a
 * separate incoming directory: prepareCamera reserves an empty file, and finishCamera or
 * recoverCamera seal it into a page and delete the source only once the stored page's hash has
 * been checked again. The lock and the revision counter live in the companion object, so every
 * instance shares them, and any change made by any instance bumps the counter.
 */
package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The seal function writes an encrypted copy, and read must return the plain bytes of both the
 * sources and the sealed pages. If it did not, add's check after sealing would fail and
 * verifiedPageHashes would reject every page.
 */
class PendingMedicalCaptures(
    private val root: File,
    private val incomingRoot: File,
    private val owner: String,
    private val seal: (File, File) -> Unit,
    private val read: (File) -> ByteArray,
    private val cameraComplete: (File) -> Boolean
) {
    /**
     * The owner must be a 64-character lowercase hex digest, so it forms a single path segment
     * with no separators or dots.
     */
    init { require(owner.matches(Regex("[a-f0-9]{64}"))) }
    private val directory = File(root, owner)
    private val incoming = File(incomingRoot, owner)

    val revision: StateFlow<Long>
        get() = changes

    @Throws(IOException::class)
    private fun safe(file: File, parent: File): File {
        require(file.canonicalFile.parentFile == parent.canonicalFile &&
            !Files.isSymbolicLink(file.toPath())) { "Page extérieure au scan. Sources conservées." }
        return file
    }

    /**
     * A missing directory counts as empty. A directory that is a symlink, that is not a directory,
     * or that cannot be listed makes the call throw instead.
     */
    private fun listed(parent: File): List<File> {
        if (Files.isSymbolicLink(parent.toPath())) {
            throw IllegalArgumentException("Répertoire du scan illisible. Sources conservées.")
        }
        if (!parent.exists()) return emptyList()
        if (!parent.isDirectory) throw IllegalArgumentException("Répertoire du scan illisible. Sources conservées.")
        return parent.listFiles()?.toList()
            ?: throw IllegalStateException("Répertoire du scan inaccessible. Sources conservées.")
    }

    /**
     * The eight-digit zero-padded prefix makes name order match insertion order, so the last
     * element holds the highest index.
     */
    private fun pageFiles(): List<File> {
        val files = listed(directory)
            .filter { pageName.matches(it.name) }
            .sortedBy { it.name }
        if (files.size > 20) {
            throw IllegalArgumentException("Scan trop volumineux. Sources conservées.")
        }
        files.forEach { file ->
            safe(file, directory)
            val size = file.length()
            // Stored pages may be up to 1 KiB larger than MAX_PAGE.
            if (size !in 1..MAX_PAGE + 1024L) {
                throw IllegalArgumentException("Page conservée illisible. Ne pas supprimer le scan.")
            }
        }
        return files
    }

    /**
     * The plaintext buffer is zeroed once it has been hashed, even if hashing throws.
     */
    private fun contentHash(file: File): String {
        val bytes = read(file)
        return try {
            captureDigest(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    @Throws(IOException::class)
    fun verifiedPageHashes(): Map<File, String> = synchronized(lock) {
        pageFiles().associateWith { file ->
            val hash = contentHash(file)
            val expected = pageName.matchEntire(file.name)!!.groupValues[4]
            require(hash == expected) {
                "Une page conservée est altérée. Le scan reste conservé sans intégration."
            }
            hash
        }
    }

    @Throws(IOException::class)
    fun pages(): List<File> = verifiedPageHashes().keys.toList()

    @Throws(IOException::class)
    fun add(source: File, rotation: Int): File = synchronized(lock) {
        require(rotation in listOf(0, 90, 180, 270))
        val bytes = read(source)
        val size = bytes.size.toLong()
        val hash = try {
            require(size in 1..MAX_PAGE)
            captureDigest(bytes)
        } finally {
            bytes.fill(0)
        }
        val current = pageFiles()
        current.firstOrNull { pageName.matchEntire(it.name)!!.groupValues[4] == hash }?.let { return it }
        require(current.size < 20) { "20 pages maximum par scan." }
        // Stored sizes are sealed sizes, so the 100 MiB cap adds sealed lengths to the new
        // plaintext size.
        val currentTotal = current.fold(0L) { sum, file -> sum + file.length() }
        val total = currentTotal + size
        require(total <= 104_857_600L) { "Scan trop volumineux (100 Mo maximum)." }
        if (!directory.isDirectory) check(directory.mkdirs()) { "Stockage du scan indisponible." }
        // For example, if the last page is "00000003_…", then 3 + 1 gives index 4, written as
        // "00000004".
        val index = (current.lastOrNull()?.name?.substringBefore('_')?.toInt() ?: 0) + 1
        require(index <= 99_999_999)
        val target = File(directory, String.format(
            Locale.ROOT,
            "%08d_%s_r%d_%s.jpg.amb",
            index,
            UUID.randomUUID(),
            rotation,
            hash
        ))
        // The leading dot keeps the temporary file out of pageName and out of the hidden-file
        // filter in hasPendingFieldScans.
        val temporary = File(directory, ".${UUID.randomUUID()}.part")
        try {
            seal(source, temporary)
            val sealed = read(temporary)
            try {
                check(captureDigest(sealed) == hash) { "Conservation du scan non vérifiée." }
            } finally {
                sealed.fill(0)
            }
            // The sealed bytes are flushed to disk before the rename, so the final name never
            // points at content that is not yet written.
            RandomAccessFile(temporary, "rw").use { it.fd.sync() }
            check(temporary.renameTo(target)) {
                "Conservation du scan impossible. Recommencez sans quitter."
            }
            changes.value++
            return target
        } finally {
            // After a successful rename the temporary name no longer exists, so this delete only
            // clears what a failed step left behind.
            temporary.delete()
        }
    }

    @Throws(IOException::class)
    fun prepareCamera(): File = synchronized(lock) {
        // Unfinished camera files count toward the 20-page limit, so reserved shots cannot push
        // the scan past it.
        require(pageFiles().size + unfinishedCameraCount() < 20) {
            "20 pages maximum par scan."
        }
        if (!incoming.isDirectory) check(incoming.mkdirs()) { "Préparation de la photo impossible." }
        return File(incoming, "${UUID.randomUUID()}.jpg").also {
            // The empty file is created and synced now so that an interrupted capture stays
            // visible to unfinishedCameraCount and recoverCamera.
            check(it.createNewFile())
            RandomAccessFile(it, "rw").use { file -> file.fd.sync() }
        }
    }

    fun hasPending(): Boolean =
        listed(directory).any { pageName.matches(it.name) } || unfinishedCameraCount() > 0

    fun unfinishedCameraCount(): Int =
        listed(incoming).count { it.extension == "jpg" }

    @Throws(IOException::class)
    fun finishCamera(file: File, rotation: Int): List<File> = synchronized(lock) {
        val current = safe(file, incoming)
        val added = add(current, rotation)
        val verified = verifiedPageHashes()
        removeVerifiedCamera(current, verified.getValue(added))
        return verified.keys.toList()
    }

    private fun removeVerifiedCamera(file: File, storedHash: String) {
        // The source is hashed again, so a file rewritten after add is kept rather than deleted.
        check(contentHash(file) == storedHash) { "La photo a changé. Source conservée." }
        check(file.delete()) { "Photo conservée ; copie temporaire non effacée." }
        changes.value++
    }

    @Throws(IOException::class)
    fun recoverCamera(): List<File> = synchronized(lock) {
        // Oldest shots are added first, and the name breaks ties. A file that is too small, lacks
        // the JPEG end marker or does not decode is left in place to be retried.
        val sources = listed(incoming)
            .filter { it.extension == "jpg" }
            .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
        val prepared = sources.mapNotNull { recovered ->
            val current = safe(recovered, incoming)
            val size = current.length()
            // The lower bound of 2 guarantees that cameraComplete's seek to length − 2 stays
            // inside the file.
            if (size in 2..MAX_PAGE && cameraComplete(current)) {
                current to add(current, medicalDocumentRotation(current.absolutePath))
            } else null
        }
        val verified = verifiedPageHashes()
        prepared.forEach { (source, page) ->
            removeVerifiedCamera(source, verified.getValue(page))
        }
        verified.keys.toList()
    }

    @Throws(IOException::class)
    fun remove(page: File): Unit = synchronized(lock) {
        val current = safe(page, directory)
        require(pageName.matches(current.name))
        if (current.exists()) {
            check(current.delete()) {
                "Suppression de la page impossible ; elle reste conservée."
            }
        }
        changes.value++
    }

    @Throws(IOException::class)
    fun discard(): Unit = synchronized(lock) {
        // This deletes everything, temporary .part files included. The first delete that fails
        // throws and leaves the remaining files in place.
        listed(directory).forEach { check(safe(it, directory).delete()) }
        listed(incoming).forEach { check(safe(it, incoming).delete()) }
        changes.value++
    }

    companion object {
        private val pageName = Regex(
            "([0-9]{8})_([a-f0-9-]{36})_r(0|90|180|270)_([a-f0-9]{64})\\.jpg\\.amb"
        )
        private const val MAX_PAGE = 25L * 1024L * 1024L
        private val lock = Object()
        private val changes = MutableStateFlow(0L)
    }
}

/**
 * The key is the SHA-256 of the mission id and the identity fields, so the same patient on the
 * same mission always maps to the same directory.
 */
internal fun captureOwnerKey(bilan: BilanData): String {
    require(!bilan.missionTrackingId.isNullOrBlank()) { "Ouvrez une mission avant le scan." }
    return captureDigest(
        canonicalReportValue(
            listOf(bilan.missionTrackingId, bilan.nom, bilan.prenom, bilan.dateNaissance)
        ).toByteArray(Charsets.UTF_8)
    )
}

/**
 * The 32 digest bytes become 64 lowercase hex characters, which matches the owner check and the
 * hash group in page names.
 */
internal fun captureDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun pendingMedicalCaptures(context: Context, bilan: BilanData): PendingMedicalCaptures =
    PendingMedicalCaptures(
        File(context.filesDir, "medical_capture_pending"),
        File(context.filesDir, "medical_capture_incoming"),
        captureOwnerKey(bilan),
        { source, target ->
            if (!copyToEncryptedStorage(context, source, target)) {
                error("Conservation chiffrée impossible. Source précédente conservée.")
            }
        },
        ::readStoredFileBytes,
        { file ->
            // Marqueur JPEG de fin d'image (EOI), puis décodage réel du fichier.
            val marker = RandomAccessFile(file, "r").use { raf ->
                raf.seek(file.length() - 2)
                raf.readUnsignedShort()
            }
            marker == 0xFFD9 &&
                decodePhotoBitmap(context, file.absolutePath, 128, 0)?.also(Bitmap::recycle) != null
        }
    )

/**
 * Returns null for any name that is not a stored page. Otherwise it returns 0, 90, 180 or 270.
 */
internal fun pendingCaptureRotation(file: File): Int? =
    Regex("[0-9]{8}_[a-f0-9-]{36}_r(0|90|180|270)_[a-f0-9]{64}\\.jpg\\.amb")
        .matchEntire(file.name)?.groupValues?.get(1)?.toInt()

/**
 * Any failure, including a missing mission id in captureOwnerKey, produces the fallback warning
 * instead of an exception.
 */
internal fun pendingScannerWarnings(context: Context, bilan: BilanData): List<String> = runCatching {
    if (pendingMedicalCaptures(context, bilan).hasPending() || hasPendingFieldScans(context, bilan)) listOf(
        "Scanner : pages conservées sur cet appareil, non intégrées au bilan. " +
            "Reprendre le scan ou l'abandonner."
    ) else emptyList()
}.getOrDefault(listOf("Scanner : conservation locale à vérifier. La saisie du bilan reste possible."))
internal fun pendingFieldCaptures(
    context: Context,
    bilan: BilanData,
    fieldLabel: String
): PendingMedicalCaptures {
    // Field scans nest one level deeper: the mission key names the root, and the digest of the
    // trimmed label is passed as the owner, giving …/fields/<key>/<labelDigest>.
    val owner = captureOwnerKey(bilan)
    val field = captureDigest(fieldLabel.trim().toByteArray(Charsets.UTF_8))
    return PendingMedicalCaptures(
        File(context.filesDir, "medical_capture_fields/$owner"),
        File(context.filesDir, "medical_capture_incoming/fields/$owner"),
        field,
        { source, target ->
            if (!copyToEncryptedStorage(context, source, target)) {
                error("Conservation chiffrée impossible.")
            }
        },
        ::readStoredFileBytes,
        { file ->
            // Marqueur JPEG de fin d'image (EOI), puis décodage réel du fichier.
            val marker = RandomAccessFile(file, "r").use { raf ->
                raf.seek(file.length() - 2)
                raf.readUnsignedShort()
            }
            marker == 0xFFD9 &&
                decodePhotoBitmap(context, file.absolutePath, 128, 0)?.also(Bitmap::recycle) != null
        }
    )
}

/**
 * This reports a pending scan when any non-symlink field subdirectory holds a non-hidden regular
 * file, without checking names against the page pattern.
 */
private fun hasPendingFieldScans(context: Context, bilan: BilanData): Boolean {
    val owner = captureOwnerKey(bilan)
    return listOf(
        File(context.filesDir, "medical_capture_fields/$owner"),
        File(context.filesDir, "medical_capture_incoming/fields/$owner")
    ).any { root ->
        root.listFiles().orEmpty()
            .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
            .any { it.listFiles().orEmpty().any { file -> file.isFile && !file.name.startsWith(".") } }
    }
}
