package fr.jaldeza.app

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private fun headerFold(text: String): String =
    Normalizer.normalize(text.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()

private val prescriptionTitle = Regex("^(?:ordonnance|prescriptions? medicales?)\\b")
private val otherDocumentTitle = Regex(
    "^(?:compte rendu|lettre de liaison|courrier|resultats? (?:d.)?(?:analyses?|biologi\\w*)|bilan biologique|fiche de liaison)\\b"
)
// Dates that belong to something else than the prescription: birth, periods, printing.
private val dateMetadata = Regex("\\b(?:naissance|ne le|nee le|ne\\(e\\) le|debut|fin|du .* au|jusqu|imprime|edite|valable)\\b")
private val printedDate = Regex("(?<![0-9])([0-9]{1,2})\\s*[/.-]\\s*([0-9]{1,2})\\s*[/.-]\\s*([0-9]{4})(?![0-9])")

/** ALD prescription form ("bizone"): the heading of either of its two zones. */
fun isBizonePrescriptionHeading(line: String): Boolean =
    Regex("^prescriptions? (?:relatives? au traitement de l.affection de longue duree|sans rapport avec l.affection de longue duree)\\b")
        .containsMatchIn(headerFold(line))

/** The subtitle printed right under a bizone heading. */
fun isBizoneSubtitle(line: String): Boolean =
    Regex("^\\(?\\s*(?:affection exonerante|maladies? intercurrentes?)\\s*\\)?\\s*:?$").matches(headerFold(line))

/** Titles and dates of one page, the dates of other things set apart. */
fun pagePrescriptionDates(raw: String): PagePrescriptionDates {
    val lines = raw.lines().map(::headerFold).filter(String::isNotBlank)
    val titles = lines.filter { prescriptionTitle.containsMatchIn(it) || otherDocumentTitle.containsMatchIn(it) }.toSet()
    val metadata = lines.filter { printedDate.containsMatchIn(it) && dateMetadata.containsMatchIn(it) }.toSet()
    val candidates = lines.filterNot(metadata::contains).flatMap { line ->
        printedDate.findAll(line).mapNotNull { m ->
            runCatching { LocalDate.of(m.groupValues[3].toInt(), m.groupValues[2].toInt(), m.groupValues[1].toInt()) }.getOrNull()
        }.toList()
    }.distinct()
    return PagePrescriptionDates(
        titled = titles.any(prescriptionTitle::containsMatchIn),
        otherDocument = titles.any(otherDocumentTitle::containsMatchIn),
        candidates = candidates,
        titles = titles,
        metadata = metadata,
    )
}

/**
 * Whether the pages carry a prescription title and, if so, its date: the only date printed on the
 * titled pages apart from birth dates and periods. Several dates leave the date blank and say so.
 */
internal fun scannedPrescriptionHeader(rawPages: List<String>): ScannedPrescriptionHeader {
    val pages = rawPages.map(::pagePrescriptionDates).filter { it.titled && !it.otherDocument }
    if (pages.isEmpty()) return ScannedPrescriptionHeader(titled = false)
    val dates = pages.flatMap(PagePrescriptionDates::candidates).distinct()
    return ScannedPrescriptionHeader(
        titled = true,
        date = dates.singleOrNull()?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")).orEmpty(),
        ambiguous = dates.size > 1,
    )
}
