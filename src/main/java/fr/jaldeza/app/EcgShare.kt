package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread

// Shared copies go to one cache folder that the FileProvider exposes; each share replaces the
// previous copy, so at most one clear ECG stays outside the sealed storage.
private fun ecgShareDirectory(context: Context) = File(context.cacheDir, "ecg_share")

/**
 * Prints the page on screen, as turned, into a one-page PDF and hands it to the share/print
 * chooser. The bitmap is copied first: the preview recycles its own when it closes.
 */
internal fun shareCurrentEcg(context: Context, bitmap: Bitmap, photo: PhotoItem, shareInProgress: MutableState<Boolean>) {
    val page = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    shareInProgress.value = true
    thread(name = "ecg-share") {
        val result = runCatching {
            try {
                val directory = ecgShareDirectory(context)
                directory.listFiles()?.forEach(File::delete)
                check(directory.isDirectory || directory.mkdirs()) { "Stockage temporaire indisponible." }
                val stamp = photo.dateTime.filter(Char::isDigit).ifBlank { "page" }
                val file = File(directory, "ECG-$stamp.pdf")
                val document = PdfDocument()
                try {
                    val pdfPage = document.startPage(PdfDocument.PageInfo.Builder(page.width, page.height, 1).create())
                    pdfPage.canvas.drawBitmap(page, 0f, 0f, null)
                    document.finishPage(pdfPage)
                    file.outputStream().use(document::writeTo)
                } finally {
                    document.close()
                }
                file
            } finally {
                page.recycle()
            }
        }
        updateUi(context, ShareCurrentEcgResultHandler(result, shareInProgress, context))
    }
}

/** Opens the chooser (share or print) on the file; throws when it cannot be shown. */
internal fun openEcgPrintChooser(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val chooser = Intent.createChooser(send, "Partager / imprimer l'ECG")
    context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
