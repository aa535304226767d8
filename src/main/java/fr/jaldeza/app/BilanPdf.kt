package fr.jaldeza.app

import android.content.Context
import java.io.File

/**
 * The biology results read from the bilan's documents. Only a bilan holding such results calls the
 * reader; should the reader fail, the PDF says so and still carries everything else.
 */
private fun biologyPdfBlock(bilan: BilanData): SynthesisBlock? {
    val hasBiology = bilan.medicalDocuments.orEmpty().any { record ->
        record.items.any { it.category == MedicalDocumentCategory.BIOLOGY }
    }
    if (!hasBiology) return null
    val text = runCatching { biologyDocumentPdfText(bilan) }
        .getOrElse { "Résultats non repris : lecture impossible, voir les documents joints." }
    return text.takeIf { it.isNotBlank() }?.let { SynthesisBlock("Biologie (documents)", listOf(it)) }
}

/**
 * Writes the bilan as a PDF in the PDF work folder: its synthesis, the biology read from documents,
 * the validated mission report when there is one, and the signature. Null when it cannot be written.
 */
internal fun writeBilanPdf(context: Context, bilan: BilanData, missionReport: String? = null): File? {
    val patient = bilanPatientLabel(bilan)
    val pdf = PdfTextDocument("Bilan $patient")
    pdf.heading("BILAN DE PRISE EN CHARGE")
    pdf.text("$patient · édité le ${currentDateTime()}")
    val report = missionReport?.takeIf { it.isNotBlank() }?.let { SynthesisBlock("Compte rendu de mission", listOf(it)) }
    (bilanSynthesisBlocks(bilan) + listOfNotNull(biologyPdfBlock(bilan), report)).forEach { block ->
        pdf.heading(block.title.uppercase())
        block.lines.forEach(pdf::text)
    }
    val signature = bilanSignature(bilan)
    pdf.heading(signature?.let { "SIGNATURE · signé le ${it.signedAt}" } ?: "BILAN NON SIGNÉ")
    signature?.let { pdf.signature(it.strokes) }
    return pdf.writeTo(pdfWorkFile(context, "Bilan_${pdfFileName(patient)}.pdf"))
}
