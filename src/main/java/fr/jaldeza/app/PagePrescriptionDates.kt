/*
 * Groups a page's two flags, its candidate dates, and sets of title and metadata strings.
 */
package fr.jaldeza.app

import java.time.LocalDate

data class PagePrescriptionDates(
    val titled: Boolean,
    val otherDocument: Boolean,
    val candidates: List<LocalDate>,
    val titles: Set<String>,
    val metadata: Set<String>
)
