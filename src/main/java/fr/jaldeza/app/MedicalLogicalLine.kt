package fr.jaldeza.app

/**
 * One line to classify, with the source lines it was cut from: a medication split out of a
 * hospital sentence keeps the whole sentence as what the crew compares with the original.
 */
data class MedicalLogicalLine(val text: String, val sourceText: String)
