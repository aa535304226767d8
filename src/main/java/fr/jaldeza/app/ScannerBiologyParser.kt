/*
 * Parses one text line with parseBiologyDocumentResult, passing true as its second argument.
 */
package fr.jaldeza.app

internal object ScannerBiologyParser : (String) -> BiologyDocumentResult? {
    override fun invoke(it: String): BiologyDocumentResult? = parseBiologyDocumentResult(it, true)
}
