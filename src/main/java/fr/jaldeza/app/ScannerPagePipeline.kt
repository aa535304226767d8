package fr.jaldeza.app

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A dossier read twice, page by page: the checked batch, what each page gave, the liaison summary. */
internal data class ScannerDocumentReading(
    val batch: MedicalDocumentBatchExtraction,
    val pages: List<OpticalDocumentPage>,
    val summary: ScannerDossierSummary?,
)

// Optional readings (biology table, prescription table, handwriting) may fail on a page they do
// not fit; the page then keeps its two plain readings rather than failing the whole dossier.
private inline fun <T> optionalReading(read: () -> T): T? = runCatching(read).getOrNull()

/**
 * Reads one page: the on-device recognizer and the second reading, the biology table re-read cell
 * by cell, the printed prescription table of each reading, and on a liaison sheet the handwritten
 * band (second reading and handwriting model) with its "conscient et éveillé" tick. Blocking.
 */
internal fun readScannerPage(context: Context, file: File, pageIndex: Int, recognizer: TextRecognizer): OpticalDocumentPage {
    val rotation = medicalDocumentRotation(file.absolutePath)
    val bitmap = decodePhotoBitmap(context, file.absolutePath, 3072, rotation)
        ?: throw IOException("Page ${pageIndex + 1} illisible. Remplacez-la par une photo nette.")
    try {
        val primaryCells = prescriptionTableCells(Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0))), emptyList())
        val primaryText = orderedPrescriptionText(primaryCells)
        require(primaryText.isNotBlank()) { "Aucun texte lisible sur la page ${pageIndex + 1}. Remplacez cette page." }
        val secondaryCells = PaddleOcrSecondReader.read(bitmap)
        val secondaryText = orderedPrescriptionText(secondaryCells)
        val warnings = scannerImageWarnings(bitmap.width, bitmap.height, primaryCells.map(MedicalOcrCell::height)).toMutableList()
        val layout = optionalReading { reconstructBiologyTable(primaryText, primaryCells) }?.let { first ->
            var reread = rereadBiologyImageCells(bitmap, primaryText, primaryCells, recognizer)
            if (needsBiologyPaddleReadback(primaryText, primaryCells)) {
                reread = reconcileBiologyPaddleReadback(primaryText, primaryCells, reread, secondaryCells)
            }
            warnings += reread.notes
            optionalReading { reconstructBiologyTable(primaryText, reread.cells) } ?: first
        }
        val liaison = isLiaisonPage(primaryText)
        return OpticalDocumentPage(
            primaryText = primaryText,
            secondaryText = secondaryText,
            layout = layout,
            evidence = SecondaryOcrPageEvidence(
                pageIndex = pageIndex,
                cells = secondaryCells,
                width = bitmap.width,
                height = bitmap.height,
                biology = layout != null,
                sourceHash = medicalDocumentSourceHash(file),
                primaryCells = primaryCells,
                text = secondaryText,
                sourceRotationDegrees = rotation,
            ),
            warnings = warnings,
            primaryPrescription = optionalReading { reconstructPrintedPrescriptionTable(primaryCells) },
            secondaryPrescription = optionalReading { reconstructPrintedPrescriptionTable(secondaryCells) },
            liaisonNote = if (liaison) optionalReading { readLiaisonHandwriting(context, bitmap, primaryCells) } else null,
            liaisonAwake = liaison && optionalReading { hasLiaisonAwakeMark(bitmap, primaryCells) } == true,
        )
    } finally {
        bitmap.recycle()
    }
}

private fun readLiaisonHandwriting(context: Context, page: Bitmap, cells: List<MedicalOcrCell>): LiaisonHandwritingRead? {
    val box = findLiaisonHandwritingBounds(page.width, page.height, cells) ?: return null
    val band = Bitmap.createBitmap(page, box.left, box.top, box.width, box.height)
    try {
        val modelDirectory = File(context.filesDir, "handwriting_model")
        return LiaisonHandwritingRead(
            paddleText = orderedPrescriptionText(PaddleOcrSecondReader.read(band)),
            // Without the installed model only the second reading of the band is kept.
            modelText = if (GlmOcrHandwritingEngine.installed(modelDirectory)) GlmOcrHandwritingEngine.read(band, modelDirectory) else "",
            modelName = GlmOcrHandwritingEngine.MODEL_NAME,
        )
    } finally {
        band.recycle()
    }
}

/**
 * Reads 1 to 20 pages and runs the scanner's checks over both readings: rubric sorting, the
 * printed prescription rows, Scanner 2.0 inspection, the double reading of printed rows, the
 * second-reading review cards, expired prescriptions, and the liaison summary.
 */
internal suspend fun readScannerDocument(
    context: Context,
    files: List<File>,
    onProgress: (Int, Int) -> Unit = { _, _ -> },
): ScannerDocumentReading = withContext(Dispatchers.IO) {
    require(files.size in 1..20)
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    val pages = try {
        files.mapIndexed { index, file ->
            withContext(Dispatchers.Main) { onProgress(index + 1, files.size) }
            readScannerPage(context, file, index, recognizer)
        }
    } finally {
        recognizer.close()
    }
    val learned = MedicalDocumentLearning.activeRules(context)
    val primaryTexts = pages.map(OpticalDocumentPage::primaryText)
    val secondaryTexts = pages.map(OpticalDocumentPage::secondaryText)
    val readbacks = pages.map { page ->
        ScannerPageReadback(
            text = page.primaryText,
            warnings = page.warnings,
            liaisonNote = page.liaisonNote?.paddleText.orEmpty(),
            liaisonModelNote = page.liaisonNote?.modelText.orEmpty(),
            liaisonAwake = page.liaisonAwake,
        )
    }
    val primary = withPrintedRows(classifyMedicalDocumentLocalPages(primaryTexts, learned), pages) { it.primaryPrescription }
    val secondary = withPrintedRows(classifyMedicalDocumentLocalPages(secondaryTexts, learned), pages) { it.secondaryPrescription }
        .copy(pageReadbacks = secondaryTexts.map(::ScannerPageReadback))
    val inspected = inspectScannerV2(
        primary.copy(
            secondaryIdentityPages = secondaryTexts,
            opticalIdentityConflict = scannerPrintedIdentity(primaryTexts + secondaryTexts).conflict,
        ),
        primaryTexts,
    ).let { batch ->
        // The inspection rebuilds the readbacks from the text alone; the handwriting kept above stays.
        batch.copy(pageReadbacks = batch.pageReadbacks.mapIndexed { index, readback ->
            readbacks[index].copy(warnings = (readbacks[index].warnings + readback.warnings).distinct())
        })
    }
    val checked = reconcilePrintedDocumentDoubleCheck(inspected, secondary)
    val batch = routeExpiredPrescriptions(
        checked.copy(secondaryReview = buildSecondaryOcrReview(checked, secondary, pages.mapNotNull(OpticalDocumentPage::evidence)))
    )
    ScannerDocumentReading(batch, pages, optionalReading { buildScannerDossierSummary(batch, LocalDate.now()) })
}

// Rows rebuilt from a printed prescription table join the entries of their page.
private fun withPrintedRows(
    batch: MedicalDocumentBatchExtraction,
    pages: List<OpticalDocumentPage>,
    table: (OpticalDocumentPage) -> PrintedPrescriptionPage?,
): MedicalDocumentBatchExtraction {
    val rows = pages.withIndex().flatMap { (index, page) -> table(page)?.rows.orEmpty().map { it to index } }
    if (rows.isEmpty()) return batch
    val first = batch.extraction.items.size
    return batch.copy(
        extraction = batch.extraction.copy(items = batch.extraction.items + rows.map { it.first }),
        sourcePages = batch.sourcePages + rows.map { setOf(it.second) },
        layoutKeys = batch.layoutKeys + rows.map { "" },
        printedPrescriptionIndexes = batch.printedPrescriptionIndexes + (first until first + rows.size),
    )
}
