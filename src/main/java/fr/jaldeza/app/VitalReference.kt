package fr.jaldeza.app

/** The vital signs that have age-dependent reference ranges and alert levels. */
enum class VitalReference {
    PULSE,
    SYSTOLIC_BLOOD_PRESSURE,
    OXYGEN_SATURATION,
    RESPIRATORY_RATE,
    TEMPERATURE,
}
