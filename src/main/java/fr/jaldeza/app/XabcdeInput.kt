package fr.jaldeza.app

import java.util.Locale

/**
 * One question of the XABCDE screen: its chips and the exam field of the bilan they fill. With
 * multiple, chosen options are joined by " • " and other text already in the field is kept.
 */
class XabcdeInput(
    val label: String,
    val options: List<String>,
    val multiple: Boolean,
    val read: (BilanData) -> String,
    val write: (BilanData, String) -> BilanData,
)

class XabcdeSection(val title: String, val inputs: List<XabcdeInput>, val withScores: Boolean = false)

/** Tapping a chosen option clears it; a single choice replaces the field's value. */
fun updateXabcde(b: BilanData, input: XabcdeInput, value: String, option: String): BilanData {
    val next = if (input.multiple) {
        val parts = value.split(" • ").map(String::trim).filter(String::isNotBlank)
        (if (option in parts) parts - option else parts + option).joinToString(" • ")
    } else if (value == option) "" else option
    return input.write(b, next)
}

/** Options that would show as the same chip (case or spacing aside) are shown once. */
fun deduplicateDisplayLabels(labels: List<String>): List<String> =
    labels.map(String::trim).filter(String::isNotBlank).distinctBy { it.lowercase(Locale.ROOT) }

// The exam fields the report, the alerts and the analysis read; the texts are worded so the
// report's "décrit comme …" sentences read naturally. Shared free-text fields take multiple
// choices, so text typed on the clinical hub is never replaced.
val xabcdeSections = listOf(
    XabcdeSection(
        "X — Hémorragie externe",
        listOf(
            XabcdeInput(
                "Hémorragie",
                listOf("pas d'hémorragie externe", "hémorragie externe contrôlée", "hémorragie externe active"),
                true, { it.cardiovasculaire }, { b, v -> b.copy(cardiovasculaire = v) }
            )
        )
    ),
    XabcdeSection(
        "A — Voies aériennes",
        listOf(
            XabcdeInput(
                "Voies aériennes",
                listOf("voies aériennes libres", "voies aériennes encombrées", "obstruction partielle", "obstruction totale"),
                true, { it.respiratoire }, { b, v -> b.copy(respiratoire = v) }
            )
        )
    ),
    XabcdeSection(
        "B — Respiration",
        listOf(
            XabcdeInput("Effort respiratoire", listOf("normal", "modéré", "important"), false,
                { it.effortRespiratoire }, { b, v -> b.copy(effortRespiratoire = v) }),
            XabcdeInput("Amplitude", listOf("normale", "superficielle", "ample"), false,
                { it.amplitudeRespiratoire }, { b, v -> b.copy(amplitudeRespiratoire = v) }),
            XabcdeInput("Rythme respiratoire", listOf("régulier", "irrégulier", "pauses respiratoires"), false,
                { it.rythmeRespiratoire }, { b, v -> b.copy(rythmeRespiratoire = v) }),
            XabcdeInput(
                "Bruits respiratoires",
                listOf("aucun bruit surajouté", "sifflements", "crépitants", "ronchi", "stridor"),
                true, { it.bruitsRespiratoires }, { b, v -> b.copy(bruitsRespiratoires = v) }
            ),
        )
    ),
    XabcdeSection(
        "C — Circulation",
        listOf(
            XabcdeInput("Pouls", listOf("bien frappé", "filant", "absent"), false,
                { it.pouls }, { b, v -> b.copy(pouls = v) }),
            XabcdeInput("Rythme cardiaque", listOf("régulier", "irrégulier"), false,
                { it.rythmeCardiaque }, { b, v -> b.copy(rythmeCardiaque = v) }),
            XabcdeInput("Perfusion", listOf("normale", "temps de recoloration allongé", "absente"), false,
                { it.perfusion }, { b, v -> b.copy(perfusion = v) }),
        )
    ),
    XabcdeSection(
        "D — Neurologique",
        listOf(
            XabcdeInput(
                "Conscience",
                listOf("alerte", "réagit à la voix", "réagit à la douleur", "ne réagit pas"),
                false, { it.conscience }, { b, v -> b.copy(conscience = v) }
            ),
            XabcdeInput("Orientation", listOf("orienté", "désorienté", "confus"), false,
                { it.orientation }, { b, v -> b.copy(orientation = v) }),
            XabcdeInput("Pupilles", listOf("symétriques et réactives", "myosis", "mydriase", "asymétriques"), false,
                { it.pupilles }, { b, v -> b.copy(pupilles = v) }),
        ),
        withScores = true
    ),
    XabcdeSection(
        "E — Exposition",
        listOf(
            XabcdeInput(
                "Aspect de la peau",
                listOf("normale", "pâleur", "cyanose", "marbrures", "sueurs", "froide", "chaude"),
                true, { it.cutaneAspect }, { b, v -> b.copy(cutaneAspect = v) }
            )
        )
    ),
)
