/*
 * Extracts printed ECG measurements and conclusion lines from recognised text without choosing
 * between conflicting readings. Input is bounded by characters, lines and line length, then each
 * line is tried in turn as a conclusion message, a QT/QTc pair, a calibration-only line, or a line
 * that starts with known labels, each label followed by one number and the expected unit. Every
 * finding quotes its untrimmed source line. Findings are de-duplicated, and any field with more
 * than one distinct value or qualifier gets a warning instead of a chosen value.
 */
package fr.jaldeza.app

data class EcgPrintedReport(
    val findings: List<EcgPrintedFinding>,
    val messages: List<String>,
    val warnings: List<String>
)

private const val ECG_PRINTED_MAX_CHARS = 20_000

private const val ECG_PRINTED_MAX_LINES = 200

private const val ECG_PRINTED_MAX_LINE_CHARS = 1_000

/**
 * Unsigned number with at most one decimal part, using a dot or a comma: "412", "0,5".
 */
private const val ECG_PRINTED_NUMBER = "[0-9]+(?:[.,][0-9]+)?"

internal val ecgPrintedOptions: Set<RegexOption> = setOf(RegexOption.IGNORE_CASE)

/**
 * All labels are searched on every line and their matches are sorted by start position; the sort
 * is stable, so when two matches start at the same place, this list's order decides which comes
 * first.
 */
private val ecgPrintedLabels: List<EcgPrintedLabel> = listOf(
    EcgPrintedLabel(
        field = EcgPrintedField.RATE,
        pattern = "(?:FC|HR|fr[ée]quence(?:\\s+cardiaque)?|(?:heart|ventricular)\\s+rate)",
    ),
    EcgPrintedLabel(
        field = EcgPrintedField.PR,
        pattern = "(?:intervalle?\\s+PR|PR(?:\\s+interval)?)",
    ),
    EcgPrintedLabel(
        field = EcgPrintedField.QRS,
        pattern = "(?:(?:dur[ée]e|duration)(?:\\s+(?:du|de))?\\s+QRS|QRS(?:\\s+(?:duration|dur[ée]e))?)",
    ),
    EcgPrintedLabel(
        field = EcgPrintedField.QTC,
        pattern = "(?:QTc[BF]|QTc(?:\\s*(?:\\(\\s*(?:Bazett|Fridericia)\\s*\\)|" +
            "(?:Bazett|Fridericia)))?)",
    ),
    EcgPrintedLabel(
        field = EcgPrintedField.QT,
        pattern = "(?:intervalle?\\s+QT|QT(?:\\s+interval)?)",
    ),
    EcgPrintedLabel(
        field = EcgPrintedField.SPEED,
        pattern = "(?:vitesse|speed|paper\\s+speed)",
    ),
    EcgPrintedLabel(
        field = EcgPrintedField.GAIN,
        pattern = "(?:gain|amplitude|sensibilit[ée]|sensitivity)",
    ),
)

/**
 * The heading must begin the line and be followed by a colon and non-empty text; the note kept is
 * the raw line, not the captured text.
 */
private val ecgPrintedMessage = Regex(
    pattern = "^(?:Conclusion|Interpr[ée]tation|Interpretation|Diagnostic\\s+automatique|" +
        "Analyse\\s+automatique)\\s*:\\s*(.+)$",
    options = ecgPrintedOptions,
)

/**
 * A loose prefix test: any line starting like this must then match the strict pair pattern, or it
 * is skipped with a warning and never reaches label parsing.
 */
private val ecgPrintedPairStart = Regex("^QT\\s*/\\s*QTc", ecgPrintedOptions)

/**
 * "QT/QTcF: 400/430 ms" gives group 1 "QTcF", group 2 "400" and group 3 "430"; the inline (?-i:ms)
 * keeps the unit case-sensitive although the rest ignores case.
 */
private val ecgPrintedPair = Regex(
    pattern = "^QT\\s*/\\s*" +
        "(QTc[BF]|QTc(?:\\s*(?:\\(\\s*(?:Bazett|Fridericia)\\s*\\)|(?:Bazett|Fridericia)))?)\\s*" +
        "[:=]?\\s*($ECG_PRINTED_NUMBER)\\s*/\\s*($ECG_PRINTED_NUMBER)\\s*(?-i:ms)$",
    options = ecgPrintedOptions,
)

/**
 * Built without options, so the units must be written exactly as "mm/mV" or "mm/s".
 */
private val ecgPrintedCalibration = Regex(
    pattern = "($ECG_PRINTED_NUMBER)\\s*(mm/mV|mm/s)",
)

/**
 * Reads printed ECG measurements from explicit labels and units without coding clinical rules.
 *
 * A measurement is only proposed when the line starts with a known label and each label is
 * followed by a number with the expected unit. Several differing readings for one field are
 * reported as a warning instead of being resolved to a single value.
 */
fun parseEcgPrintedReport(raw: String): EcgPrintedReport {
    val findings = ArrayList<EcgPrintedFinding>()
    val notes = ArrayList<String>()
    val warnings = LinkedHashSet<String>()
    val cappedByChars = raw.length > ECG_PRINTED_MAX_CHARS
    val cappedText = if (cappedByChars) {
        // Keeps only complete lines within the cap; if the first 20,000 characters hold no
        // newline, nothing is parsed.
        raw.take(ECG_PRINTED_MAX_CHARS).substringBeforeLast('\n', missingDelimiterValue = "")
    } else {
        raw
    }
    if (cappedByChars) {
        warnings.add("Texte trop long : seules les lignes complètes dans la limite de lecture sont proposées.")
    }
    // Taking one line over the limit detects overflow without splitting the whole text; with 201
    // lines, the warning is added and the first 200 are processed.
    val lines = cappedText.lineSequence().take(ECG_PRINTED_MAX_LINES + 1).toList()
    if (lines.size > ECG_PRINTED_MAX_LINES) {
        warnings.add("Nombre de lignes limité : vérifier le document complet.")
    }
    for (rawLine in lines.take(ECG_PRINTED_MAX_LINES)) {
        val line = rawLine.trim()
        if (line.isEmpty()) continue
        if (line.length > ECG_PRINTED_MAX_LINE_CHARS) {
            warnings.add("Ligne trop longue : aucune mesure proposée pour cette ligne.")
            continue
        }
        val message = ecgPrintedMessage.matchEntire(line)
        if (message != null) {
            notes.add(rawLine)
            continue
        }
        if (ecgPrintedPairStart.containsMatchIn(line)) {
            val pair = ecgPrintedPair.matchEntire(line)
            if (pair == null) {
                warnings.add(
                    "QT / QTc : paire non retenue ; vérifier les deux nombres, la formule et l'unité imprimés.",
                )
                continue
            }
            findings.add(
                EcgPrintedFinding(
                    field = EcgPrintedField.QT,
                    value = pair.groupValues[2],
                    sourceQuote = rawLine,
                ),
            )
            findings.add(
                EcgPrintedFinding(
                    field = EcgPrintedField.QTC,
                    value = pair.groupValues[3],
                    sourceQuote = rawLine,
                    qualifier = ecgPrintedQualifier(pair.groupValues[1]),
                ),
            )
            continue
        }
        val labels = ecgPrintedLabels
            .flatMap { label -> label.regex.findAll(line).map { label to it }.toList() }
            .sortedBy { it.second.range.first }
        // A line without labels counts as calibration only when, after removing every calibration
        // match, the leftover is whitespace, ';' or '|': "25 mm/s ; 10 mm/mV" gives SPEED 25 and
        // GAIN 10.
        if (labels.isEmpty()) {
            val calibrations = ecgPrintedCalibration.findAll(line).toList()
            if (calibrations.isNotEmpty() &&
                ecgPrintedCalibration.replace(line, "").all {
                    it.isWhitespace() || it == ';' || it == '|'
                }
            ) {
                for (calibration in calibrations) {
                    val field = if (calibration.groupValues[2].equals("mm/s", ignoreCase = true)) {
                        EcgPrintedField.SPEED
                    } else {
                        EcgPrintedField.GAIN
                    }
                    findings.add(
                        EcgPrintedFinding(
                            field = field,
                            value = calibration.groupValues[1],
                            sourceQuote = rawLine,
                        ),
                    )
                }
            }
            continue
        }
        // Lines are trimmed, so this requires a label at the very start; otherwise the line is
        // dropped without a warning.
        if (labels.first().second.range.first != 0) continue
        labels.forEachIndexed { index, pair ->
            val label = pair.first
            val match = pair.second
            // The text read for a label runs from its end to the start of the next label. In "FC
            // 72 bpm ; PR 160 ms", FC reads " 72 bpm ; ", which is trimmed to "72 bpm".
            val projectionEnd = labels.getOrNull(index + 1)?.second?.range?.first ?: line.length
            // A next match that starts inside this one leaves no text to read, so the label is
            // skipped without a warning.
            if (projectionEnd <= match.range.last) return@forEachIndexed
            val projection = line.substring(match.range.last + 1, projectionEnd)
                .trim()
                .trimEnd { it == ';' || it == '|' }
                .trim()
            val value = ecgPrintedValue(label.field, projection)
            if (value == null) {
                warnings.add(
                    "${label.field.label} : lecture non retenue ; vérifier le libellé, le nombre et l'unité.",
                )
                return@forEachIndexed
            }
            findings.add(
                EcgPrintedFinding(
                    field = label.field,
                    value = value,
                    sourceQuote = rawLine,
                    qualifier = if (label.field == EcgPrintedField.QTC) {
                        ecgPrintedQualifier(match.value)
                    } else {
                        ""
                    },
                ),
            )
        }
    }
    // Removes equal findings while keeping first-seen order.
    val orderedFindings = findings.distinct()
    orderedFindings.groupBy { it.field }.forEach { (field, fieldFindings) ->
        if (fieldFindings.map { it.value to it.qualifier }.distinct().size > 1) {
            warnings.add(
                "${field.label} : plusieurs lectures ou formules ; aucune valeur choisie automatiquement.",
            )
        }
    }
    return EcgPrintedReport(
        findings = orderedFindings,
        messages = notes.distinct(),
        warnings = warnings.toList(),
    )
}

/**
 * "QTc" in any case gives ""; "QTcF" or "QTc (Bazett)" is returned trimmed as written.
 */
private fun ecgPrintedQualifier(label: String): String =
    label.trim().takeUnless { it.equals("QTc", ignoreCase = true) }.orEmpty()

private fun ecgPrintedValue(field: EcgPrintedField, suffix: String): String? {
    val unit = when (field) {
        EcgPrintedField.RATE -> "(?:bpm|b/min|/min|min-1|min⁻¹)"
        EcgPrintedField.PR,
        EcgPrintedField.QRS,
        EcgPrintedField.QT,
        EcgPrintedField.QTC,
        -> "ms"
        EcgPrintedField.SPEED -> "mm/s"
        EcgPrintedField.GAIN -> "mm/mV"
    }
    // The patterns are built without options, so units are case-sensitive. Accepted forms are "=
    // 160 ms", "160 (ms)" and, through the fallback, "(ms) 160"; any extra text makes the result
    // null.
    val direct = Regex(
        pattern = "^[:=]?\\s*($ECG_PRINTED_NUMBER)\\s*(?:$unit|\\(\\s*$unit\\s*\\))$",
    ).matchEntire(suffix)
    val value = direct ?: Regex(
        pattern = "^\\(\\s*$unit\\s*\\)\\s*[:=]?\\s*($ECG_PRINTED_NUMBER)$",
    ).matchEntire(suffix)
    return value?.groupValues?.get(1)
}
