/*
 * Derives sample rate and recording span from the sample interval; samplesPerLead reads only the
 * first lead and throws on an empty lead list.
 */
package fr.jaldeza.app

data class AcquiredEcgSignal(val intervalSeconds: Double, val leads: List<AcquiredEcgLead>) {
    val samplesPerLead: Int
        get() = leads.first().samples
    val sampleRateHz: Double
        get() = 1.0 / intervalSeconds
    val firstToLastSeconds: Double
        get() = (samplesPerLead - 1) * intervalSeconds
}
