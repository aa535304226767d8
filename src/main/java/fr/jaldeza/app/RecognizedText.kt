package fr.jaldeza.app

import com.google.mlkit.vision.text.Text

/**
 * The recognised text in reading order, one printed line per row: blocks of a multi-column page
 * come back row by row rather than column by column, so a medicine stays on the line of its dose.
 * Falls back to the recognizer's own text when no line has a position.
 */
fun orderedRecognizedText(text: Text): String =
    orderedPrescriptionText(prescriptionTableCells(text, emptyList())).ifBlank { text.text }

/**
 * The field's text with the scanned text added on a new line; a scan already written in the field
 * is not written twice.
 */
fun mergeScannedText(current: String, scanned: String): String = appendDocumentEntryText(current, scanned)
