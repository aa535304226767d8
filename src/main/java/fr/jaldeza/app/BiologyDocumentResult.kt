/*
 * Holds one parsed biology result line; every field except the analysis name defaults to empty or
 * false, with a warnings list and a technical-control flag.
 */
package fr.jaldeza.app

data class BiologyDocumentResult(
    val analysis: String,
    val value: String = "",
    val unit: String = "",
    val reference: String = "",
    val laboratoryFlag: String = "",
    val remainingText: String = "",
    val warnings: List<String> = emptyList(),
    val previousText: String = "",
    val technicalControl: Boolean = false,
)
