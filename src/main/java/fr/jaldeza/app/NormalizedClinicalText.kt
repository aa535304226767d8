package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

private val combiningMarks = Regex("\\p{Mn}+")

/**
 * Lower-case text without accents: "Oxygène", "oxygene" and "OXYGÈNE" give one key, so labels
 * typed by the crew match the reference lists.
 */
fun normalizedClinicalText(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(combiningMarks, "")
        .lowercase(Locale.ROOT)
        .trim()

/** Several parts as one key, joined by a space. */
fun normalizedClinicalText(vararg parts: String): String = normalizedClinicalText(parts.joinToString(" "))

@JvmName("normalizedClinicalTextOf")
fun String.normalizedClinicalText(): String = normalizedClinicalText(this)
