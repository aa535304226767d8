/*
 * Groups a page's result rows with its sample date, sample quote and unassigned text.
 */
package fr.jaldeza.app

data class BiologyLayoutPage(
    val rows: List<BiologyLayoutRow>,
    val sampleDate: String,
    val sampleQuote: String,
    val unassignedText: String,
)
