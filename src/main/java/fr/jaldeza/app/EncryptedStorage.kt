package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Sealed (.amb) files: "AMB1", a 12-byte nonce, then the AES-256-GCM ciphertext and its tag. The
// 32 bytes of overhead stay well inside the 1 KiB margin the scan store allows per page.
private val sealedMagic = byteArrayOf('A'.code.toByte(), 'M'.code.toByte(), 'B'.code.toByte(), '1'.code.toByte())
private const val NONCE_BYTES = 12
private const val TAG_BITS = 128

/**
 * The key is 32 random bytes in the app's no-backup storage: it never leaves the device with a
 * backup, and unlike the Android Keystore it also exists under a JVM test host.
 */
private object StorageKey {
    @Volatile private var keyFile: File? = null
    @Volatile private var cached: Pair<String, SecretKeySpec>? = null

    // readStoredFileBytes is handed around as a plain (File) -> ByteArray, so the key file is
    // bound by whichever call last had a context; the shell calls securePrefs at start.
    fun bind(context: Context) {
        keyFile = File(context.applicationContext.noBackupFilesDir, "jaldeza_storage.key")
    }

    @Synchronized
    fun get(): SecretKeySpec {
        val file = keyFile ?: throw IllegalStateException("Stockage chiffré non initialisé.")
        cached?.takeIf { it.first == file.absolutePath }?.let { return it.second }
        if (!file.isFile) {
            file.parentFile?.mkdirs()
            val fresh = ByteArray(32).also(SecureRandom()::nextBytes)
            val temporary = File(file.parentFile, ".${UUID.randomUUID()}.part")
            try {
                temporary.writeBytes(fresh)
                // A key written by a concurrent process wins: never replace a key already in use.
                if (!file.exists()) Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } finally {
                temporary.delete()
                fresh.fill(0)
            }
        }
        val bytes = file.readBytes()
        if (bytes.size != 32) throw IOException("Clé de stockage illisible.")
        val key = SecretKeySpec(bytes, "AES")
        bytes.fill(0)
        cached = file.absolutePath to key
        return key
    }
}

internal fun bindStoredFileKey(context: Context) = StorageKey.bind(context)

private fun isSealed(bytes: ByteArray): Boolean =
    bytes.size >= sealedMagic.size + NONCE_BYTES && sealedMagic.indices.all { bytes[it] == sealedMagic[it] }

/**
 * Returns the plain content of a stored file: sealed files are opened, plain ones (camera JPEGs
 * not yet sealed) come back as they are. A sealed file that fails authentication throws.
 */
@Throws(IOException::class)
fun readStoredFileBytes(file: File): ByteArray {
    val stored = file.readBytes()
    if (!isSealed(stored)) return stored
    return try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            StorageKey.get(),
            GCMParameterSpec(TAG_BITS, stored, sealedMagic.size, NONCE_BYTES)
        )
        val offset = sealedMagic.size + NONCE_BYTES
        cipher.doFinal(stored, offset, stored.size - offset)
    } catch (e: IOException) {
        throw e
    } catch (e: Exception) {
        throw IOException("Fichier chiffré illisible.", e)
    } finally {
        stored.fill(0)
    }
}

/**
 * Seals bytes into destination through a sibling temporary file, so a reader never sees a
 * partial file and an existing destination is replaced whole.
 */
@Throws(IOException::class)
internal fun writeEncryptedBytes(context: Context, plain: ByteArray, destination: File) {
    StorageKey.bind(context)
    val nonce = ByteArray(NONCE_BYTES).also(SecureRandom()::nextBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, StorageKey.get(), GCMParameterSpec(TAG_BITS, nonce))
    val sealed = cipher.doFinal(plain)
    val parent = destination.absoluteFile.parentFile
    if (parent != null && !parent.isDirectory && !parent.mkdirs()) throw IOException("Stockage indisponible.")
    val temporary = File(parent, ".${UUID.randomUUID()}.part")
    try {
        temporary.outputStream().use { out ->
            out.write(sealedMagic)
            out.write(nonce)
            out.write(sealed)
            out.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    } finally {
        temporary.delete()
    }
}

/**
 * Stores source (plain or already sealed) as a sealed file at destination. False on any failure;
 * the caller decides what a failed copy means.
 */
fun copyToEncryptedStorage(context: Context, source: File, destination: File): Boolean {
    StorageKey.bind(context)
    return try {
        val plain = readStoredFileBytes(source)
        try {
            if (plain.isEmpty()) return false
            writeEncryptedBytes(context, plain, destination)
        } finally {
            plain.fill(0)
        }
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Decodes a camera JPEG or a sealed image with its longest side at most maxSide, then turns it
 * by rotation degrees. Null when the file cannot be read or decoded.
 */
fun decodePhotoBitmap(context: Context, path: String, maxSide: Int, rotation: Int = 0): Bitmap? {
    StorageKey.bind(context)
    val bytes = try {
        readStoredFileBytes(File(path))
    } catch (e: Exception) {
        return null
    }
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || maxSide <= 0) return null
        // Subsampling keeps the decoded side at or above maxSide, so the final scale only shrinks.
        var sample = 1
        while (longest / (sample * 2) >= maxSide) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        val degrees = ((rotation % 360) + 360) % 360
        val scale = minOf(1f, maxSide.toFloat() / maxOf(decoded.width, decoded.height))
        if (degrees == 0 && scale == 1f) return decoded
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(degrees.toFloat())
        }
        val turned = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (turned !== decoded) decoded.recycle()
        turned
    } catch (e: OutOfMemoryError) {
        null
    } catch (e: Exception) {
        null
    } finally {
        bytes.fill(0)
    }
}
