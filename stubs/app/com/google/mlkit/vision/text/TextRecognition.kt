// Stands in for ML Kit's on-device text recognizer (com.google.mlkit:text-recognition), which only runs
// on Android devices: the bitmap's real pixels are read by Debian's tesseract (tesseract-ocr,
// tesseract-ocr-fra) and its TSV layout becomes ML Kit's blocks, lines and words.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    // Recognition runs off the caller's thread, as on a device, so Tasks.await and listeners behave alike.
    private val worker = Executors.newCachedThreadPool { job -> Thread(job, "ocr-stand-in").apply { isDaemon = true } }

    @JvmStatic
    fun getClient(@Suppress("UNUSED_PARAMETER") options: TextRecognizerOptions): TextRecognizer =
        object : TextRecognizer {
            override fun process(image: InputImage): Task<Text> {
                val (pixels, width) = image.uprightPixels()
                return Tasks.call(worker) { recognize(pixels, width) }
            }

            // Each recognition is its own tesseract process: nothing is held between calls.
            override fun close() = Unit
        }

    private fun recognize(pixels: IntArray, width: Int): Text {
        val image = File.createTempFile("ocr-page", ".ppm")
        try {
            writePpm(image, pixels, width)
            return layout(tesseractTsv(image))
        } finally {
            image.delete()
        }
    }

    /** Binary PPM (P6), which tesseract's image library reads without any codec; alpha is dropped. */
    private fun writePpm(file: File, pixels: IntArray, width: Int) {
        val height = if (width == 0) 0 else pixels.size / width
        file.outputStream().buffered().use { out ->
            out.write("P6\n$width $height\n255\n".toByteArray())
            val row = ByteArray(width * 3)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val p = pixels[y * width + x]
                    row[x * 3] = (p shr 16).toByte()
                    row[x * 3 + 1] = (p shr 8).toByte()
                    row[x * 3 + 2] = p.toByte()
                }
                out.write(row)
            }
        }
    }

    private fun tesseractTsv(image: File): String {
        // Automatic page segmentation finds the blocks of a page as ML Kit does; one thread per process
        // keeps parallel recognitions from contending.
        val builder = ProcessBuilder("tesseract", image.path, "stdout", "-l", "fra+eng", "--psm", "3", "tsv")
        builder.environment()["OMP_THREAD_LIMIT"] = "1"
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw IllegalStateException(
                "Text recognition needs Debian's tesseract: apt-get install tesseract-ocr tesseract-ocr-fra",
                e,
            )
        }
        process.outputStream.close()
        val errors = StringBuilder()
        val errorReader = Thread { errors.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
        val tsv = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        errorReader.join()
        check(exit == 0) { "tesseract failed ($exit): ${errors.toString().trim()}" }
        return tsv
    }

    /** TSV rows: level, page, block, paragraph, line, word, left, top, width, height, conf, text. */
    private fun layout(tsv: String): Text {
        val blocks = LinkedHashMap<Int, LinkedHashMap<Pair<Int, Int>, MutableList<Text.Element>>>()
        tsv.lineSequence().drop(1).map { it.split('\t', limit = 12) }
            .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            .forEach { f ->
                val left = f[6].toInt()
                val top = f[7].toInt()
                val word = Text.Element(f[11].trim(), Rect(left, top, left + f[8].toInt(), top + f[9].toInt()))
                blocks.getOrPut(f[2].toInt()) { LinkedHashMap() }
                    .getOrPut(f[3].toInt() to f[4].toInt()) { mutableListOf() } += word
            }
        val textBlocks = blocks.values.map { lines ->
            val textLines = lines.values.map { words ->
                Text.Line(words.joinToString(" ") { it.text }, union(words.map { it.boundingBox!! }), words)
            }
            Text.TextBlock(textLines.joinToString("\n") { it.text }, union(textLines.map { it.boundingBox!! }), textLines)
        }
        return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
    }

    private fun union(boxes: List<Rect>): Rect = Rect(boxes.first()).apply { boxes.forEach { union(it) } }
}
