package fr.jaldeza.app

/**
 * True when the first number in the prefix ends the text (apart from blanks)
 * and its last character is a decimal point or comma.
 */
internal fun pendingFirstHandwritingDecimal(prefix: String): Boolean {
    // Only the first match counts, and a number right after a letter, digit, dot or comma never
    // starts a match.
    val numeric = Regex(
        """(?<![\p{L}\d.,])[0-9]+(?:[.,]\s*[0-9]*)?(?=\s|$|m[gqsy9]\b)""",
        RegexOption.IGNORE_CASE,
    ).find(prefix) ?: return false
    val trailing = prefix.substring(numeric.range.last + 1)
    // Example: "temp 37," gives true, while "37,5" gives false.
    return trailing.isBlank() && numeric.value.trimEnd().lastOrNull() in listOf(',', '.')
}
