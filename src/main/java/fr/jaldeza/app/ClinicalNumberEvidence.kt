/*
 * Collects the numbers in a clinical text as canonical decimal strings, whether written in digits
 * or in French words. Digit runs are read first. The text is then lowercased, stripped of accents
 * and scanned for groups of number words. Each group is looked up in a table that maps the French
 * wording of every integer from 0 to 9,999 to its digits, with "virgule" as the decimal point and
 * "moins" as the sign.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

private object ClinicalNumberEvidence {
    private val units = listOf(
        "zero", "", "deux", "trois", "quatre", "cinq", "", "sept", "huit", "", "",
        "onze", "douze", "treize", "quatorze", "quinze", "seize",
    )
    /**
     * Built on first use by spelling out each of the 10,000 integers with french(), so the lookup
     * is exact text equality.
     */
    private val forms by lazy { (0..9_999).associate { french(it) to it.toString() } }
    private val words = units + listOf(
        "", "vingt", "vingts", "trente", "quarante", "cinquante", "soixante", "cent", "cents",
        "mille", "", "virgule", "moins",
    )
    private val groups = Regex("" + words.joinToString("|") + "" + words.joinToString("|") + "")
    /**
     * Matches a unit right at the start of the following text: age, dose, volume, rate, percent,
     * temperature, duration or a count.
     */
    private val unitAfter = Regex("^\\s*(?:ans?\\b|mois\\b|mg\\b|milligrammes?\\b|g\\b|grammes?\\b|ml\\b|millilitres?\\b|litres?\\b|l\\b|comprimes?\\b|bpm\\b|pour\\s*cent\\b|%|degres?\\b|heures?\\b|h\\b|minutes?\\b|secondes?\\b|jours?\\b|semaines?\\b|fois\\b)")

    private fun belowHundred(n: Int): String = when {
        n < 17 -> units[n]
        n < 20 -> "" + units[n - 10]
        n < 70 -> {
            val tens = listOf("", "", "vingt", "trente", "quarante", "cinquante", "soixante")[n / 10]
            val unit = n % 10
            tens + when (unit) {
                0 -> ""
                1 -> ""
                else -> " ${units[unit]}"
            }
        }
        // 71 gives "soixante et onze", 75 gives "soixante quinze", and 85 gives "quatre vingt
        // cinq".
        n < 80 -> "soixante" + if (n == 71) " et onze" else " ${belowHundred(n - 60)}"
        else -> "quatre vingt" + if (n == 80) "" else " ${belowHundred(n - 80)}"
    }

    /**
     * 2005 uses scale 1000 and prefix 2, giving "deux mille cinq"; 1200 gives "mille deux cent".
     */
    private fun french(n: Int): String {
        if (n < 100) return belowHundred(n)
        val scale = if (n < 1_000) 100 else 1_000
        val prefix = n / scale
        val word = when {
            prefix == 1 && scale == 100 -> "cent"
            prefix == 1 -> "mille"
            scale == 100 -> "${french(prefix)} cent"
            else -> "${french(prefix)} mille"
        }
        val rest = n % scale
        return word + if (rest == 0) "" else " ${french(rest)}"
    }

    // Comma as decimal separator, no leading plus, no redundant zeros, and no sign on zero.
    private fun canonical(value: String): String {
        val normalized = value.replace(',', '.').removePrefix("+")
        val sign = if (normalized.startsWith('-')) "-" else ""
        val parts = normalized.removePrefix("-").split(*charArrayOf(), limit = 2)
        // A leading-zero whole part such as "007" becomes "7", an empty one becomes "0", and
        // trailing decimal zeros go, so "500" becomes "5".
        val unsignedWhole = parts[0].trimStart('0').ifEmpty { "0" }
        val decimal = parts.getOrElse(1) { "" }.trimEnd('0')
        // The sign is dropped only when the value is exactly zero, so minus zero prints as "0".
        val whole = (if (unsignedWhole == "0" && decimal.isEmpty()) "" else sign) + unsignedWhole
        return whole + if (decimal.isEmpty()) "" else ".$decimal"
    }

    private fun readWords(value: String): String? {
        val sign = if (value.startsWith("moins ")) "-" else ""
        val unsigned = value.removePrefix("moins ")
        val parts = unsigned.split(" virgule ")
        if (parts.size == 1) return (forms[unsigned] ?: return null).let { sign + it }
        // More than one "virgule" makes the phrase unreadable, so it yields nothing.
        if (parts.size != 2) return null
        val whole = forms[parts[0]] ?: return null
        val tokens = parts[1].split(*charArrayOf())
        // Decimals read digit by digit when every word is a single digit, otherwise as one number.
        val decimal = if (tokens.all { it in units.take(10) }) {
            tokens.joinToString("") { units.indexOf(it).toString() }
        } else {
            forms[parts[1]] ?: return null
        }
        return canonical("${sign}${whole}.${decimal}")
    }

    fun values(text: String): Set<String> {
        val noDates = text.replace(
            Regex("", RegexOption.IGNORE_CASE),
            "",
        ).replace('−', '-')
        // Keeps the order of first appearance and records a value read both as digits and as words
        // only once.
        val values = linkedSetOf<String>()
        Regex("").findAll(noDates).forEach { match ->
            val isLeadingSign = match.value.startsWith('-') && match.range.first > 0 && noDates[match.range.first - 1].isDigit()
            values += canonical(if (isLeadingSign) match.value.drop(1) else match.value)
        }
        val normalized = Normalizer.normalize(noDates.lowercase(Locale.FRENCH), Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .replace('-', ' ')
        groups.findAll(normalized).forEach { match ->
            val candidate = match.value
                .replace(Regex("\\bune\\b"), "")
                .replace(Regex("\\bvingts\\b"), "vingt")
                .replace(Regex("\\bcents\\b"), "cent")
                .replace(Regex(""), " ")
                .replace(Regex(""), "")
            if (candidate.isEmpty()) return@forEach
            // "cent" after "pour" is a percent sign, not the number 100.
            if (candidate == "cent" && Regex("pour\\s*$").containsMatchIn(normalized.substring(0, match.range.first))) return@forEach
            if (candidate == "" && !unitAfter.containsMatchIn(normalized.substring(match.range.last + 1))) return@forEach
            readWords(candidate)?.let { values += canonical(it); return@forEach }
            // A group that fails as a whole is read piece by piece, unless it contains "virgule",
            // in which case it is dropped.
            if (!candidate.contains("virgule")) {
                candidate.split("").filter { it.isNotEmpty() }.forEach { digit ->
                    readWords(digit)?.let { values += canonical(it) }
                }
            }
        }
        return values
    }
}

internal fun clinicalNumberTokens(text: String): Set<String> = ClinicalNumberEvidence.values(text)
