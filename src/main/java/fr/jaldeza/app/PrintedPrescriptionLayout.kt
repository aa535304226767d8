/*
 * Rebuilds the medication table of a photographed printed prescription from OCR cells and turns
 * each dated row into a MedicalDocumentEntry. reconstructPrintedPrescriptionTable first splits a
 * merged header cell, then locates the header row with prescriptionHeader. It drops pages whose
 * nearest heading above the table is a stopped-treatment heading, and it bounds the body between
 * the header and a lower stop heading. Rows are anchored on short-date cells. Each row is cut into
 * column bands derived from header positions and handed to listedPrescriptionEntry. Cells that no
 * row or header consumed are regrouped into printed lines by orderedPrescriptionText and returned
 * as residual text.
 */
package fr.jaldeza.app

import com.google.mlkit.vision.text.Text
import java.text.Normalizer
import kotlin.math.abs

private val PrescriptionClock = Regex("")

private val PrescriptionShortDate = Regex("")

private val PrescriptionYear = Regex("")

/**
 * Matches a layout key made of a number, optionally with a decimal or fraction part after a dot,
 * comma or slash, optionally followed by "sb" or "si besoin"; for example "0,5 sb" matches.
 */
private val DoseCell = Regex("""(?:[0-9]+(?:[.,/][0-9]+)?)(?:\s+(?:sb|si besoin))?""")

/**
 * Searched in the layout key of the medication name; the range it finds is then cut from the name
 * as printed.
 */
private val RouteInPrescription = Regex(
    """\b(?:orale?|transdermique|sous[- ]cutan(?:e|ee)|sc|locale?|oculaire|intramusculaire|intraveineuse)\b"""
)

/**
 * Whole-key match that ends the table body: event treatments, observations, care plan, or a page
 * counter such as "page 2 / 3", with an optional trailing colon.
 */
private val StopPrescriptionTable = Regex(
    """^(?:traitements? evenementiels?|observations?|plan de soins|page\s+[0-9]+(?:\s*/\s*[0-9]+)?)(?:\s*:)?$"""
)

/** Titres qui annoncent une ordonnance active. */
private val ActivePrintedPrescriptionHeading = Regex(
    """(?:ordonnances?(?: medicales?)?|prescriptions? en cours|therapeutique en cours|medicaments habituels?|traitements?(?: (?:en cours(?: et a venir)?|actuels?|habituels?|au? domicile|de sortie|a la sortie|de fond|au long cours|de longue duree))?|traitement\s*\(\s*s\s*\))"""
)

/**
 * Comparison key for the matchers below: lowercased, NFD-decomposed, filtered by a regex, then
 * trimmed. The unaccented literals compared in this file are checked against this key.
 */
private fun layoutKey(text: String): String =
    text.lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex(""), "") }
        .trim()

/**
 * Group 1 gives the hours and group 2 the optional minutes, counted as 0 when absent or not
 * numeric; groups "8" and "30" give 510.
 */
private fun MatchResult.clockMinutes(): Int =
    groupValues[1].toInt() * 60 + (groupValues[2].toIntOrNull() ?: 0)

/** Minutes depuis minuit d'une case d'en-tête ; `null` si elle n'est pas un horaire. */
private fun prescriptionTimeKey(text: String): Int? =
    PrescriptionClock.matchEntire(layoutKey(text))?.clockMinutes()

/** Reconnaît un titre d'ordonnance active. */
fun isActivePrintedPrescriptionHeading(text: String): Boolean {
    // The heading must match the whole pattern once normalized, so any extra words on the line
    // reject it.
    val normalized = layoutKey(text)
        .trimEnd(*charArrayOf())
        .trim()
        .replace(Regex(""), " ")
    return ActivePrintedPrescriptionHeading.matches(normalized)
}

/** Réécrit les horaires en tête de chaque partie dans une forme uniforme. */
fun normalizePrintedPrescriptionTableTimes(text: String): String =
    text.split(*charArrayOf()).joinToString(";") { part ->
        val time = prescriptionTimeKey(part.substringBefore(':'))
        // A part without a colon stays as it is, even when it reads as a time, because there is
        // nothing after a colon to keep.
        if (time == null || !part.contains(':')) part else {
            " ${time / 60}" + "" + "${(time % 60).toString().padStart(2, '0')} :${part.substringAfter(':')}"
        }
    }

/**
 * Horizontal midpoint, used to assign cells to columns; dividing by 2.0 keeps half pixels.
 */
internal val MedicalOcrCell.centerX: Double
    get() = (left + right) / 2.0

/** Sépare en deux cases l'en-tête lorsque le lecteur a lu `Début Médicament` d'un trait. */
private fun separatedPrescriptionHeader(cells: List<MedicalOcrCell>): List<MedicalOcrCell> {
    // Nothing is split when either word already stands in its own cell.
    if (cells.any { layoutKey(it.text) in setOf("debut", "medicament") }) return cells
    // Exactly one merged cell is required; with none or with several, the cells come back
    // unchanged.
    val merged = cells.singleOrNull { layoutKey(it.text).matches(Regex("""debut\s+medicament""")) }
        ?: return cells
    val words = merged.text.trim().split(Regex(""))
    // Width per character, counting one separator. For a cell from 100 to 260 holding words of 5
    // and 10 letters, 160/16 gives a step of 10, so debutRight is 150 and medicamentLeft is 160.
    val step = (merged.right - merged.left).toDouble() / (words.sumOf { it.length } + 1)
    if (step <= 0.0) return cells
    // La largeur de la case est répartie proportionnellement au nombre de caractères.
    val debutRight = (merged.left + words[0].length * step).toInt()
    val medicamentLeft = (merged.left + (words[0].length + 1) * step).toInt()
    // A split that leaves either half with no width is refused.
    if (debutRight <= merged.left || medicamentLeft >= merged.right) return cells
    // The two halves are appended at the end of the list; later steps sort by position, not by
    // list order.
    return cells - merged + listOf(
        merged.copy(text = words[0], right = debutRight),
        merged.copy(text = words[1], left = medicamentLeft),
    )
}

/**
 * Tries each "medicament" cell as an anchor and returns the first one around which a complete
 * header can be built.
 */
private fun prescriptionHeader(cells: List<MedicalOcrCell>): ListedPrescriptionHeader? {
    fun column(cell: MedicalOcrCell) = ListedPrescriptionColumn(cell)
    return cells.filter { layoutKey(it.text) == "medicament" }.firstNotNullOfOrNull { name ->
        // Les en-têtes d'un imprimé sont une ligne unique. Une tolérance proportionnelle
        // accepte un léger penché de photo sans prendre les lignes suivantes pour ce header.
        val line = cells.filter { abs(it.y - name.y) <= name.height * 1.8 }
        // singleOrNull rejects this anchor when the start label is missing or repeated on the
        // line; the unit and end labels below follow the same rule.
        val start = line.singleOrNull { layoutKey(it.text) == "debut" && it.centerX < name.centerX }
            ?: return@firstNotNullOfOrNull null
        val unit = line.singleOrNull { layoutKey(it.text) == "unite" && it.centerX > name.centerX }
            ?: return@firstNotNullOfOrNull null
        val end = line.singleOrNull { layoutKey(it.text) == "" && it.centerX > unit.centerX }
            ?: return@firstNotNullOfOrNull null
        // Time columns are the clock cells strictly between the unit and end labels, ordered left
        // to right.
        val times = line.filter {
            it.centerX > unit.centerX && it.centerX < end.centerX && PrescriptionClock.matches(layoutKey(it.text))
        }.sortedBy { it.centerX }
        // At least two times are required, and no two may have the same minute value.
        if (times.size < 2 || times.map { prescriptionTimeKey(it.text) }.distinct().size != times.size) {
            return@firstNotNullOfOrNull null
        }
        // The narrowest gap between neighbouring times must reach 1.4 name heights; with a height
        // of 20, gaps under 28 reject the header.
        val timeSpacing = times.zipWithNext().minOf { (left, right) -> right.centerX - left.centerX }
        if (timeSpacing < name.height * 1.4) return@firstNotNullOfOrNull null

        // The optional "autres" column must sit right of the last time and left of the end label.
        val other =
            line.singleOrNull { it.centerX > times.last().centerX && it.centerX < end.centerX && layoutKey(it.text) == "autres" }
                ?.let(::column)
        ListedPrescriptionHeader(
            start = start,
            name = name,
            unit = unit,
            end = end,
            times = times.map(::column),
            other = other,
        )
    }
}

/** Date courte d'une ligne, complétée au besoin par l'année imprimée juste en dessous. */
private fun tableDate(cells: List<MedicalOcrCell>): String {
    // Exactly one short-date cell is required, otherwise the date is blank.
    val day = cells.singleOrNull { it.text.trim().matches(PrescriptionShortDate) } ?: return ""
    // A day with two slashes already carries its year.
    if (day.text.count { it == '/' } == 2) return day.text.trim()
    // The year must be the single matching cell below the day, within 2.2 day heights; for a day
    // at y 100 with height 20, y must lie in (100, 144].
    val year = cells.singleOrNull {
        it.text.trim().matches(PrescriptionYear) && it.y > day.y && it.y - day.y <= day.height * 2.2
    } ?: return ""
    return "${day.text.trim()}/${year.text.trim()}"
}

private fun listedPrescriptionEntry(
    row: List<MedicalOcrCell>,
    header: ListedPrescriptionHeader,
    nameStart: Double,
    scheduleStart: Double,
    otherStart: Double,
    endStart: Double,
): MedicalDocumentEntry? {
    // Name cells start at nameStart and stop one scale before the unit label's centre. They are
    // taken in the header's vertical order, one line each.
    val namedCells = row
        .filter { it.left >= nameStart && it.left < header.unit.centerX - header.scale }
        .sortedBy(header::y)
    val name = namedCells.joinToString("\n") { it.text.trim() }
    if (name.isBlank()) return null
    // A name is kept only when exactly one medication name is detected; otherwise it stays blank
    // and the entry is flagged below.
    val detectedName = detectedPrescriptionMedicationNames(name).singleOrNull().orEmpty()

    // The start date is read from cells left of the name column, and the end date from cells at or
    // past the end wall.
    val start = tableDate(row.filter { it.centerX < nameStart })
    val end = tableDate(row.filter { it.centerX >= endStart })
    val period = listOfNotNull(
        start.takeIf { it.isNotBlank() }?.let { "Début : $it" },
        end.takeIf { it.isNotBlank() }?.let { "" + it },
    ).joinToString(" ; ")

    // Each time column spans from the midpoint with its left neighbour to the midpoint with its
    // right one. The outer bounds are scheduleStart and otherStart; with times at 400, 460 and
    // 520, the middle band is [430, 490).
    val schedule = header.times.mapIndexedNotNull { index, time ->
        val left = if (index == 0) scheduleStart else (header.times[index - 1].x + time.x) / 2
        val right =
            if (index == header.times.lastIndex) otherStart else (time.x + header.times[index + 1].x) / 2
        val columnCells = row
            .filter {
                // A cell belongs to the band when its centre is inside and its edges overflow by
                // at most half a scale.
                it.centerX >= left && it.centerX < right &&
                    it.left >= left - header.scale / 2 && it.right <= right + header.scale / 2
            }
            .sortedBy(header::y)
        // A column without exactly one dose cell is left out of the schedule.
        val cell = columnCells.singleOrNull { DoseCell.matches(layoutKey(it.text)) }
            ?: return@mapIndexedNotNull null
        // An optional unit cell is accepted within 2.2 scales of the dose, vertically.
        val unit = columnCells.singleOrNull {
            layoutKey(it.text) == "" && abs(header.y(cell) - header.y(it)) <= header.scale * 2.2
        }
        time.title to listOfNotNull(cell.text.trim(), unit?.text?.trim()).joinToString(" ")
    }

    val other = header.other?.let {
        row.filter { cell ->
            cell.left >= otherStart && cell.centerX < endStart && cell.right <= endStart + header.scale
        }.sortedBy(header::y).joinToString(" ") { it.text.trim() }.ifBlank { null }
    }

    // A single unit cell is sought between the unit label and the first time band; it is appended
    // to every dose.
    val unit = row.singleOrNull {
        it.centerX >= header.unit.centerX - header.scale && it.centerX < scheduleStart &&
            it.text.trim().matches(Regex("", RegexOption.IGNORE_CASE))
    }?.text?.trim().orEmpty()

    val quantities = schedule.map { (time, dose) -> "$time : $dose${if (unit.isBlank()) "" else " $unit"}" }
    val dosage = (quantities + listOfNotNull(other?.let { "Autres : $it" })).joinToString(" ; ")

    // Clock times written on the name lines after the first are collected to cross-check the
    // schedule.
    val startTimes = namedCells.drop(1).flatMap { cell ->
        PrescriptionClock.findAll(layoutKey(cell.text)).map { it.clockMinutes() }.toList()
    }.distinct()
    // Flags a single schedule column whose time differs from a single time in the name; for
    // example, a column at 480 minutes against a name time of 1200.
    val nameTimeMismatch =
        schedule.size == 1 && startTimes.size == 1 && prescriptionTimeKey(schedule.single().first) != startTimes.single()
    val pumpRate = Regex("""\bpompe\b|\bdebit\b""").containsMatchIn(layoutKey(name))

    // Only the first matching reason is reported, so this order sets which problem is shown.
    val missingInformation = when {
        detectedName.isBlank() ->
            "Nom non reconnu : préciser le médicament ou laisser cet élément de côté."

        nameTimeMismatch ->
            "L’horaire du tableau diffère de la consigne écrite : vérifier les deux sur la photo."

        pumpRate && dosage.isNotBlank() ->
            "La case de volume et les consignes de débit ou de charge de la pompe sont distinctes : vérifier les champs sur la photo."

        start.isBlank() || end.isBlank() ->
            "Période du tableau incomplète : comparer les colonnes Début et Fin à la photo."

        else -> ""
    }

    return MedicalDocumentEntry(
        category = MedicalDocumentCategory.MEDICATION,
        text = listOf(name, dosage, period).filter { it.isNotBlank() }.joinToString("\n"),
        sourceQuote = row.sortedWith(compareBy(header::y).thenBy { it.left })
            .joinToString("\n") { it.sourceText.trim() },
        date = period,
        medicationName = detectedName,
        // Voie d'administration telle qu'écrite dans le nom du médicament, sinon vide.
        route = RouteInPrescription.find(layoutKey(name))?.let { name.substring(it.range) } ?: "",
        dose = dosage,
        uncertain = missingInformation.isNotBlank(),
        uncertaintyReason = missingInformation,
    )
}

/**
 * Reconstruit le tableau d'une ordonnance imprimée à partir de son en-tête reconnu et de
 * ses lignes datées ; renvoie `null` quand la page ne se lit pas comme un tel tableau.
 */
fun reconstructPrintedPrescriptionTable(cells: List<MedicalOcrCell>): PrintedPrescriptionPage? {
    // Blank cells are dropped before any geometry is computed.
    val observed = cells.filter { it.text.isNotBlank() }
    val ordered = separatedPrescriptionHeader(observed)
    val header = prescriptionHeader(ordered) ?: return null
    // Le titre le plus proche au-dessus du tableau décide : un titre de traitement arrêté écarte la page.
    val nearestHeading = ordered
        .filter {
            header.y(it) < header.baseline &&
                (isStoppedPrescriptionHeading(it.text) || isActivePrintedPrescriptionHeading(it.text))
        }
        .maxByOrNull(header::y)
    if (nearestHeading != null && isStoppedPrescriptionHeading(nearestHeading.text)) return null
    // startWall lies halfway between the unit label and the first time, and otherWall halfway
    // between the last time and the other column (or the end label). endWall sits 2.3 scales left
    // of the end label's centre.
    val startWall = (header.unit.centerX + header.times.first().x) / 2
    val otherWall = (
        header.times.last().x + (header.other?.x ?: header.end.centerX)
        ) / 2
    val endWall = header.end.centerX - header.scale * 2.3
    // Walls that cross or touch the unit label mean the header geometry cannot hold rows.
    if (otherWall >= endWall || startWall <= header.unit.centerX) return null

    // The body starts 0.8 scale below the header. It ends half a scale above the first lower stop
    // heading, or nowhere when there is none.
    val bodyTop = header.baseline + header.scale * 0.8
    val lowerHeading = ordered
        .filter {
            header.y(it) > bodyTop && (
                layoutKey(it.text).matches(StopPrescriptionTable) ||
                    isStoppedPrescriptionHeading(it.text)
                )
        }
        .minOfOrNull(header::y)
    val bodyBottom = lowerHeading?.minus(header.scale / 2) ?: Double.POSITIVE_INFINITY
    val body = ordered.filter {
        header.y(it) >= bodyTop && header.y(it) < bodyBottom &&
            it.centerX >= header.start.centerX - header.scale * 2.5 &&
            it.centerX <= header.end.centerX + header.scale * 3.5
    }

    // Rows are anchored on short dates left of the name label's centre; two anchors closer than 2
    // scales reject the whole page.
    val rowStarts = body
        .filter { it.left < header.name.centerX && it.text.trim().matches(PrescriptionShortDate) }
        .sortedBy(header::y)
    if (rowStarts.isEmpty() || rowStarts.zipWithNext().any { (previous, next) ->
            header.y(next) - header.y(previous) < header.scale * 2.0
        }
    ) return null

    val representedCells = linkedSetOf<MedicalOcrCell>()
    // The return null statements inside this inline lambda leave
    // reconstructPrintedPrescriptionTable itself, so one unreadable row discards the whole page.
    val entries = rowStarts.mapIndexedNotNull { index, topCell ->
        val left = topCell.right - header.scale * 0.2
        val top = header.y(topCell) - header.scale * 0.9
        val bottom = rowStarts.getOrNull(index + 1)?.let { header.y(it) - header.scale * 0.9 } ?: bodyBottom
        val row = body.filter { header.y(it) >= top && header.y(it) < bottom && !isPrescriptionFormHeading(it.text) }
        val rowName = row
            .filter { it.left.toDouble() in left..(header.unit.centerX - header.scale) }
            .minByOrNull(header::y)
            ?: return null
        // The first name cell must lie within 1.7 scales of its date cell, vertically.
        if (abs(header.y(rowName) - header.y(topCell)) > header.scale * 1.7) return null
        val entry = listedPrescriptionEntry(row, header, left, startWall, otherWall, endWall) ?: return null
        representedCells += row
        entry
    }
    // Header labels and in-table form headings also count as represented, so they stay out of the
    // residual text.
    representedCells += listOfNotNull(header.start, header.name, header.unit, header.end, header.other?.header)
    representedCells += header.times.map { it.header }
    representedCells += body.filter { isPrescriptionFormHeading(it.text) }

    // The residual keeps the cells that no row and no header consumed.
    val residual = orderedPrescriptionText(ordered.filter { it !in representedCells })
    return PrintedPrescriptionPage(entries, residual)
}

/** Découpe en éléments les lignes d'en-tête du tableau ; garde `aggregate` s'il compte davantage de cases. */
fun prescriptionTableCells(recognized: Text, aggregate: List<MedicalOcrCell>): List<MedicalOcrCell> {
    // Words that make a line a header line when they are mixed only with clock times.
    val tableElements = setOf("debut", "medicament", "unite", "", "autres")
    // When every element of a line is a header word or a time, and at least one is a header word,
    // each element with a box becomes its own cell. Otherwise the whole line becomes one cell.
    val cells = recognized.textBlocks.flatMap { block ->
        block.lines.flatMap { line ->
            val bounds = line.boundingBox ?: return@flatMap emptyList()
            val marks = line.elements.count {
                layoutKey(it.text) in tableElements || PrescriptionClock.matches(layoutKey(it.text))
            }
            (
                if (
                    line.elements.isNotEmpty() && marks == line.elements.size &&
                    line.elements.any { layoutKey(it.text) in tableElements }
                ) {
                    line.elements.mapNotNull { element ->
                        val box = element.boundingBox ?: return@mapNotNull null
                        MedicalOcrCell(element.text, box.left, box.top, box.right, box.bottom)
                    }
                } else emptyList()
                ).ifEmpty {
                listOf(MedicalOcrCell(line.text, bounds.left, bounds.top, bounds.right, bounds.bottom))
            }
        }
    }
    // The element-level result wins ties; the given aggregate is kept only when it has more cells.
    return if (cells.size >= aggregate.size) cells else aggregate
}

private fun MedicalOcrCell.belongsToTheSamePrintedLine(other: MedicalOcrCell): Boolean {
    // With heights 20 and 24 the reference is 20. The taller cell may be at most 38 high, and the
    // centres at most 9 apart. The vertical overlap must be at least 8, and the horizontal gap
    // must lie between -2.4 and 44.
    val reference = minOf(height, other.height)
    val horizontalGap = maxOf(left - other.right, other.left - right)
    val vertical = minOf(bottom, other.bottom) - maxOf(top, other.top)
    return maxOf(height, other.height) <= reference * 1.9 &&
        abs(y - other.y) <= reference * 0.45 && vertical >= reference * 0.4 &&
        horizontalGap >= -reference * 0.12 && horizontalGap <= reference * 2.2
}

/** Regroupe les cases en lignes imprimées et les restitue de haut en bas, de gauche à droite. */
fun orderedPrescriptionText(cells: List<MedicalOcrCell>): String {
    // Cells are visited top to bottom, then left to right. A cell joins a row only when exactly
    // one row has no cell overlapping it horizontally by more than 0.12 of the smaller height and
    // also holds a same-line neighbour; otherwise it starts a new row.
    val rows = mutableListOf<MutableList<MedicalOcrCell>>()
    cells.filter { it.text.isNotBlank() }
        .sortedWith(compareBy<MedicalOcrCell> { it.y }.thenBy { it.left })
        .forEach { cell ->
            val row = rows.singleOrNull { existing ->
                existing.none { other ->
                    cell.left < other.right && other.left < cell.right &&
                        minOf(cell.right, other.right) - maxOf(cell.left, other.left) >
                        minOf(cell.height, other.height) * 0.12
                } &&
                    existing.any { cell.belongsToTheSamePrintedLine(it) }
            }
            if (row == null) rows += mutableListOf(cell) else row += cell
        }
    // Rows are ordered by the median y of their cells, taking the upper middle for even counts,
    // and then by their leftmost edge.
    return rows
        .sortedWith(compareBy({ line -> line.map { it.y }.sorted()[line.size / 2] }, { line -> line.minOf { it.left } }))
        .joinToString("\n") { row -> row.sortedBy { it.left }.joinToString(" ") { it.text.trim() } }
}
