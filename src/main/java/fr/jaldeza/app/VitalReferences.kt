package fr.jaldeza.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Usual range of a vital sign; a value outside it is flagged orange, and red once it passes a
 * critical bound (strictly below criticalMinimum or above criticalMaximum; null: no red bound).
 */
data class VitalReferenceRange(
    val minimum: Double,
    val maximum: Double,
    val criticalMinimum: Double? = null,
    val criticalMaximum: Double? = null,
    val unit: String = "",
)

// STRICT (with uuuu, the proleptic year it needs) refuses a day the month lacks: 31/02 is
// unreadable, not the 29th.
private val bilanDateFormats = listOf("dd/MM/uuuu", "uuuu-MM-dd", "dd-MM-uuuu", "dd.MM.uuuu")
    .map { DateTimeFormatter.ofPattern(it).withResolverStyle(ResolverStyle.STRICT) }

// Only the date part is read, so "12/03/2026 14:05" is accepted as well.
private fun parseBilanDate(raw: String): LocalDate? {
    val text = raw.trim().take(10)
    return bilanDateFormats.firstNotNullOfOrNull { runCatching { LocalDate.parse(text, it) }.getOrNull() }
}

/**
 * Age in whole months on the mission date, or today while that date is blank; null when the birth
 * date cannot be read or falls after the mission.
 */
fun calculateAgeInMonths(dateNaissance: String, date: String): Int? {
    val birth = parseBilanDate(dateNaissance) ?: return null
    val on = if (date.isBlank()) LocalDate.now() else parseBilanDate(date) ?: return null
    if (birth.isAfter(on)) return null
    return ChronoUnit.MONTHS.between(birth, on).toInt()
}

/** Paediatric bands with the usual APLS values (pulse, breathing rate, systolic pressure). */
private class AgeBand(
    val untilMonths: Int,
    val name: String,
    val pulse: Pair<Double, Double>,
    val respiratory: Pair<Double, Double>,
    val systolic: Pair<Double, Double>,
)

private val ageBands = listOf(
    AgeBand(12, "Nourrisson (< 1 an)", 110.0 to 160.0, 30.0 to 40.0, 80.0 to 90.0),
    AgeBand(24, "Enfant 1–2 ans", 100.0 to 150.0, 25.0 to 35.0, 85.0 to 95.0),
    AgeBand(60, "Enfant 2–5 ans", 95.0 to 140.0, 25.0 to 30.0, 85.0 to 100.0),
    AgeBand(144, "Enfant 5–12 ans", 80.0 to 120.0, 20.0 to 25.0, 90.0 to 110.0),
    AgeBand(192, "Adolescent 12–16 ans", 60.0 to 100.0, 15.0 to 20.0, 100.0 to 120.0),
)

/** Name of the reference profile the constantes screen shows for this age. */
fun vitalAgeProfile(ageMonths: Int?): String = when {
    ageMonths == null -> "Âge non déterminable"
    else -> ageBands.firstOrNull { ageMonths < it.untilMonths }?.name ?: "Adulte"
}

// Saturation and temperature are read the same way at every age, so they stay available when
// the age is unknown. Red bounds follow the NEWS2 score-3 bands.
private val saturationRange = VitalReferenceRange(96.0, 100.0, criticalMinimum = 92.0, unit = "%")
private val temperatureRange = VitalReferenceRange(36.1, 38.0, criticalMinimum = 35.1, unit = "°C")

private val VitalReference.ageIndependent: Boolean
    get() = this == VitalReference.OXYGEN_SATURATION || this == VitalReference.TEMPERATURE

/**
 * Reference for a patient of this age. Adults (16 years on) use the NEWS2 score-0 band and its
 * score-3 bounds; children the APLS band, with PALS hypotension as the only red bound.
 */
fun VitalReference.vitalReferenceRange(ageMonths: Int): VitalReferenceRange? {
    if (ageMonths < 0) return null
    if (this == VitalReference.OXYGEN_SATURATION) return saturationRange
    if (this == VitalReference.TEMPERATURE) return temperatureRange
    val band = ageBands.firstOrNull { ageMonths < it.untilMonths }
        ?: return when (this) {
            VitalReference.PULSE -> VitalReferenceRange(51.0, 90.0, 41.0, 130.0, "/min")
            VitalReference.RESPIRATORY_RATE -> VitalReferenceRange(12.0, 20.0, 9.0, 24.0, "/min")
            else -> VitalReferenceRange(111.0, 219.0, 91.0, 219.0, "mmHg")
        }
    return when (this) {
        VitalReference.PULSE -> VitalReferenceRange(band.pulse.first, band.pulse.second, unit = "/min")
        VitalReference.RESPIRATORY_RATE ->
            VitalReferenceRange(band.respiratory.first, band.respiratory.second, unit = "/min")
        else -> VitalReferenceRange(
            band.systolic.first,
            band.systolic.second,
            criticalMinimum = when {
                ageMonths < 1 -> 60.0
                ageMonths < 12 -> 70.0
                ageMonths <= 120 -> 70.0 + 2 * (ageMonths / 12)
                else -> 90.0
            },
            unit = "mmHg"
        )
    }
}

private val firstNumber = Regex("""\d+(?:[.,]\d+)?""")

/** First number of a typed value: "120/80" reads as its systolic 120, "37,8" as 37.8. */
internal fun leadingMeasure(value: String?): Double? =
    value?.let { firstNumber.find(it)?.value?.replace(',', '.')?.toDoubleOrNull() }

private fun VitalReferenceRange.level(value: Double): ClinicalVigilanceLevel? = when {
    criticalMinimum?.let { value < it } == true || criticalMaximum?.let { value > it } == true ->
        ClinicalVigilanceLevel.RED
    value < minimum || value > maximum -> ClinicalVigilanceLevel.ORANGE
    else -> null
}

/**
 * Colour of a typed vital for this patient's age; null when it is in range, unreadable, or when
 * the age it depends on is unknown.
 */
fun vitalVisualAlertLevel(b: BilanData, reference: VitalReference, value: String?): ClinicalVigilanceLevel? {
    val measure = leadingMeasure(value) ?: return null
    val months = calculateAgeInMonths(b.dateNaissance, b.date)
    val range = when {
        months != null -> reference.vitalReferenceRange(months)
        reference.ageIndependent -> reference.vitalReferenceRange(AGE_UNKNOWN_MONTHS)
        else -> null
    } ?: return null
    return range.level(measure)
}

// Any age gives the same saturation and temperature references.
private const val AGE_UNKNOWN_MONTHS = 0

/** The reference line under each vital field: it names the age profile the range belongs to. */
object ConstantesScreenWarning {
    fun warning(ageMonths: Int?, profileName: String, reference: VitalReference): String {
        val range = when {
            ageMonths != null -> reference.vitalReferenceRange(ageMonths)
            reference.ageIndependent -> reference.vitalReferenceRange(AGE_UNKNOWN_MONTHS)
            else -> null
        } ?: return ""
        val who = if (reference.ageIndependent) "Repère" else "Repère $profileName"
        return "$who : ${displayBound(range.minimum)}–${displayBound(range.maximum)} ${range.unit}"
    }
}

/** A bound as the crew writes it: "12", "11,5", "0,54". */
fun displayBound(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString()
    else String.format(Locale.FRANCE, "%.2f", value).trimEnd('0')

/** Glycaemia in g/L, whether typed in g/L, mg/dL (values from 20 up) or with an explicit mmol/L. */
private fun glycaemiaGramsPerLitre(raw: String): Double? {
    val value = leadingMeasure(raw) ?: return null
    return when {
        raw.contains("mmol", ignoreCase = true) -> value * 0.18
        value >= 20 -> value / 100
        else -> value
    }
}

// Hypoglycaemia levels 1 and 2 (< 0.70 and < 0.54 g/L); 2.50 g/L is the ketoacidosis screening
// threshold and 6.00 g/L the hyperosmolar one.
fun glycaemiaVisualAlertLevel(raw: String): ClinicalVigilanceLevel? {
    val value = glycaemiaGramsPerLitre(raw) ?: return null
    return when {
        value < 0.54 || value >= 6.0 -> ClinicalVigilanceLevel.RED
        value < 0.70 || value >= 2.5 -> ClinicalVigilanceLevel.ORANGE
        else -> null
    }
}

fun glycaemiaWarning(raw: String): String {
    val value = glycaemiaGramsPerLitre(raw) ?: return ""
    return when {
        value < 0.54 -> "Hypoglycémie sévère (< 0,54 g/L)"
        value < 0.70 -> "Hypoglycémie (< 0,70 g/L)"
        value >= 6.0 -> "Hyperglycémie majeure (≥ 6 g/L)"
        value >= 2.5 -> "Hyperglycémie (≥ 2,50 g/L) : mesurer la cétonémie"
        else -> ""
    }
}

// Ketonaemia: normal under 0.6 mmol/L; from 3 mmol/L ketoacidosis is likely.
fun ketonaemiaVisualAlertLevel(raw: String): ClinicalVigilanceLevel? {
    val value = leadingMeasure(raw) ?: return null
    return when {
        value >= 3.0 -> ClinicalVigilanceLevel.RED
        value >= 0.6 -> ClinicalVigilanceLevel.ORANGE
        else -> null
    }
}

fun ketonaemiaWarning(raw: String): String = when (ketonaemiaVisualAlertLevel(raw)) {
    ClinicalVigilanceLevel.RED -> "Cétonémie ≥ 3 mmol/L : avis médical"
    ClinicalVigilanceLevel.ORANGE -> "Cétonémie élevée (≥ 0,6 mmol/L)"
    null -> ""
}

/**
 * WHO anaemia threshold (g/dL) for the patient's age and sex; null under 6 months, or from 15
 * years while the sex is not given.
 */
fun haemoglobinCutoff(b: BilanData): Double? {
    val months = calculateAgeInMonths(b.dateNaissance, b.date) ?: return null
    val sex = b.sexe.trim().lowercase(Locale.ROOT)
    return when {
        months < 6 -> null
        months < 60 -> 11.0
        months < 144 -> 11.5
        months < 180 -> 12.0
        sex.startsWith("f") -> 12.0
        sex.startsWith("h") || sex.startsWith("m") -> 13.0
        else -> null
    }
}
