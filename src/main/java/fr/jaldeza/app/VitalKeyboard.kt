package fr.jaldeza.app

import androidx.compose.ui.text.input.KeyboardType

/**
 * Normalise un label de mesure (accents retirés, minuscules) et uniformise les tirets.
 */
private fun vitalLabel(label: String): String {
    val decomposed = java.text.Normalizer.normalize(label, java.text.Normalizer.Form.NFD)
    // NFD splits accented letters into base plus combining marks, so stripping the marks turns
    // "Fréquence" into "frequence"; en and em dashes then match the plain hyphen prefixes.
    return decomposed.replace(Regex("\\p{M}+"), "")
        .lowercase(java.util.Locale.ROOT)
        .replace('—', '-')
        .replace('–', '-')
}

/**
 * Indique si le label correspond à une mesure de tension artérielle (bras).
 */
fun isBloodPressureKeyboard(label: String): Boolean {
    val normalized = vitalLabel(label)
    return normalized.startsWith("tension - bras") || normalized.startsWith("ta - bras")
}

/**
 * Numérique simple pour les tensions et les constantes entières, décimal pour les
 * valeurs à virgule, null pour les autres labels.
 */
fun vitalKeyboardType(label: String): KeyboardType? {
    val normalized = vitalLabel(label)
    // Passes the raw label, because isBloodPressureKeyboard normalises it again itself.
    if (isBloodPressureKeyboard(label)) return KeyboardType.Number
    if (listOf("frequence cardiaque", "frequence respiratoire", "saturation", "spo",
            "douleur / eva", "score de glasgow").any { normalized.startsWith(it) }) return KeyboardType.Number
    // Matching is by prefix, so "debit o" covers any label that merely starts with it.
    if (listOf("temperature", "glycemie", "hemocue", "cetonemie", "debit o").any { normalized.startsWith(it) }) return KeyboardType.Decimal
    return null
}
