/*
 * Fields that need human confirmation, each carrying a French label.
 */
package fr.jaldeza.app

enum class ScannerLiaisonField(val label: String) {
    TEMPERATURE("Intitulé de la mesure manuscrite"),
    WOUNDS("Description des plaies")
}
