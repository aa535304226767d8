/*
 * Lists the printed ECG values that can be read, each with a French display label and its unit.
 */
package fr.jaldeza.app

enum class EcgPrintedField(val label: String, val unit: String) {
    RATE("Fréquence imprimée", "/min"),
    PR("Intervalle PR imprimé", "ms"),
    QRS("Durée QRS imprimée", "ms"),
    QT("Intervalle QT imprimé", "ms"),
    QTC("QTc imprimé", "ms"),
    SPEED("Vitesse imprimée", "mm/s"),
    GAIN("Gain imprimé", "mm/mV")
}
