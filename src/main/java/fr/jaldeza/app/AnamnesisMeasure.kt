/*
 * Holds one labelled measure; words() joins label and trimmed value, adding the unit only when the
 * value passes a pattern check.
 */
package fr.jaldeza.app

internal data class AnamnesisMeasure(val id: String, val label: String, val raw: String, val unit: String) {
    fun words(): String {
        val value = raw.trim()
        return label + "" + value + if (unit.isNotBlank() && value.matches(Regex(""))) " $unit" else ""
    }
}
