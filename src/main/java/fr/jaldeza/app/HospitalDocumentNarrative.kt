/*
 * Turns raw hospital document text into logical lines for medication display. Blank lines are
 * dropped, and a prescription stop wrapped over two lines is joined. A home-treatment or
 * "j'introduis" sentence is gathered across its continuation lines and emitted as a label line
 * plus one line per medication. Other lines are split only when they carry a dose and name several
 * medications. Both functions match against an accent-free lowercase fold of the text but cut the
 * original text at the positions found in the fold.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

/**
 * Lowercases with French rules, decomposes under NFD and strips combining marks, so a precomposed
 * "É" folds to the single letter "e".
 */
private fun hospitalFold(value: String): String = value
    .lowercase(Locale.FRANCE)
    .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .replace(Regex("\\p{M}+"), "")

internal fun hospitalDocumentLines(raw: String): List<MedicalLogicalLine> {
    val input = raw.replace("\r", "").lines()
    val output = mutableListOf<MedicalLogicalLine>()
    // Tested only against folded text, so the pattern is written without accents; the optional
    // comma clause allows up to 100 characters such as ", inchange selon le patient,".
    val homeStart = Regex("^(?:(?:le |son |ses )?traitements? habituels?(?:\\s*,\\s*(?:inchange|modifie|rapporte|declare|selon)[^\\n:]{0,100},)?\\s+(?:comporte(?:nt)?|comprend|associe)(?: notamment)?\\s*[: ]*|j['’]introduis\\s+(?:une\\s+vitaminotherapie\\s+par\\s+)?)", RegexOption.IGNORE_CASE)
    var i = 0
    while (i < input.size) {
        val current = input[i].trim()
        if (current.isBlank()) {
            i += 1
            continue
        }
        // Rejoin a prescription stop sentence that is wrapped across two lines.
        if (i + 1 < input.size && isWrappedPrescriptionStop(current, input[i + 1])) {
            // The display text joins with a space while the source text keeps the original line
            // break.
            val joined = current + " " + input[i + 1].trim()
            val firstLine = current + "\n"
            output += MedicalLogicalLine(text = joined, sourceText = firstLine + input[i + 1].trim())
            i += 2
            continue
        }
        if (homeStart.containsMatchIn(hospitalFold(current))) {
            var contextEnd = i + 1
            var medicationText = current
            // Appends following lines until the text ends with a period, stopping before a blank,
            // bulleted, colon-bearing, administrative or new-sentence line; contextEnd ends on the
            // first line not consumed.
            while (!medicationText.trimEnd().endsWith(".") && contextEnd < input.size) {
                val continuation = input[contextEnd].trim()
                if (continuation.isBlank() || continuation.startsWith("•") || continuation.startsWith("-") || continuation.contains(':') || isMedicalDocumentAdministrativeLine(continuation) || Regex("^(?:la patiente|le patient|ses antecedents|apres |je |allergie)\\b").containsMatchIn(hospitalFold(continuation))) break
                medicationText += "\n" + continuation
                contextEnd += 1
            }
            // The match cannot fail because the anchored prefix is the first line, which already
            // matched.
            val start = homeStart.find(hospitalFold(medicationText))!!
            // Cut on the composed text, whose offsets match the folded one even when accents came decomposed.
            val rest = Normalizer.normalize(medicationText, Normalizer.Form.NFC).substring(start.range.last + 1).trim()
            val listLabel = if (Regex("^j['’]introduis\\b", RegexOption.IGNORE_CASE).containsMatchIn(hospitalFold(medicationText))) "Traitements introduits" else "Traitements habituels"
            output += MedicalLogicalLine(listLabel, medicationText)
            splitHospitalMedicationList(rest).forEach { item ->
                output += MedicalLogicalLine(item.replace(Regex("\\s+"), " "), medicationText)
            }
            i = contextEnd
            continue
        }
        // Lines that mention an allergy always stay whole; other lines are split only when they
        // contain a dose such as "500 mg" or "2 g".
        val shouldSplit = !Regex("\\ballerg(?:ie|ique)").containsMatchIn(hospitalFold(current)) &&
            Regex("\\b[0-9]+\\s*(?:mg|g|ml|ui)\\b").containsMatchIn(hospitalFold(current))
        val displayItems = if (shouldSplit) splitHospitalMedicationList(current) else listOf(current)
        displayItems.forEach { item -> output += MedicalLogicalLine(item, current) }
        i += 1
    }
    return output
}

internal fun splitHospitalMedicationList(text: String): List<String> {
    // A half-open range in the folded text plus the canonical medication name it stands for.
    class Hit(val start: Int, val end: Int, val name: String)

    val foldedBeforeRepair = hospitalFold(text)
    // OCR repair: a digit zero between two lowercase letters is read as "o".
    val folded = foldedBeforeRepair.replace(Regex("(?<=[a-z])0(?=[a-z])"), "o")
    // Each alias word may take a plural "s" or "es", words may be separated by any whitespace, and
    // a match may not touch a neighbouring letter or digit.
    val hits = prescriptionMedicationAliases.flatMap { (name, aliases) ->
        aliases.flatMap { alias ->
            val pattern = hospitalFold(alias).split(" ").joinToString("\\s+") { word ->
                Regex.escape(word) + "(?:es|s)?"
            }
            Regex("(?<![a-z0-9])$pattern(?![a-z0-9])")
                .findAll(folded)
                .map { Hit(it.range.first, it.range.last + 1, name) }
                .toList()
        }
    }.sortedWith(
        compareBy<Hit> { it.start }
            .thenByDescending { it.end - it.start },
    ).fold(mutableListOf<Hit>()) { kept, candidate ->
        if (kept.none { candidate.start < it.end && candidate.end > it.start }) {
            // Candidates arrive sorted by start, longest first, so a hit spanning 0 to 10 beats
            // both 0 to 5 and 4 to 12.
            kept += candidate
        }
        kept
    }
    // Repeated mentions of a single medication never split the line.
    if (hits.map { it.name }.distinct().size < 2) return listOf(text)
    val splitPoints = mutableListOf(0)
    hits.zipWithNext().forEach { (left, right) ->
        val between = folded.substring(left.end, right.start)
        // For example, "doliprane 1 g, kardegic 75 mg" splits at the start of "kardegic", while
        // the same name twice never splits.
        if (left.name != right.name && between.contains(Regex("[,;]|\\bet\\b"))) {
            splitPoints += right.start
        }
    }
    return splitPoints.mapIndexed { index, start ->
        val end = splitPoints.getOrElse(index + 1) { text.length }
        // Each piece runs up to the next split point, or to the end of the text, and loses any
        // trailing separator or dangling "et"/"ainsi que".
        text.substring(start, end).trim().trimEnd(',', ';', ' ')
            .replace(Regex("\\s+(?:et|ainsi que)\\s*$", RegexOption.IGNORE_CASE), "")
            .trim().trimEnd(',', ';', ' ')
    }
}
