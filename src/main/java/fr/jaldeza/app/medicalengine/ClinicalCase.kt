package fr.jaldeza.app.medicalengine

/** One coded fact of the case; id names where it was read, so a finding can point back to it. */
data class ClinicalObservation(
    val id: String,
    val code: String,
    val value: String
)

/**
 * The engine sees only coded observations, never the bilan itself. A blank value counts as not
 * observed, so rules can test a missing measure with known(code).isNullOrBlank().
 */
data class ClinicalCase(
    val id: String,
    val observations: List<ClinicalObservation> = emptyList()
) {
    fun observation(code: String): ClinicalObservation? =
        observations.firstOrNull { it.code == code && it.value.isNotBlank() }

    fun known(code: String): String? = observation(code)?.value
}
