/*
 * Holds a labelled pair of before and after string values.
 */
package fr.jaldeza.app

internal data class MissionImportConflict(
    val label: String,
    val before: String,
    val after: String,
)
