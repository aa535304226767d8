package fr.jaldeza.app

/**
 * The bilan's current vital values as anamnesis measures, under the ids the narrative sources use.
 * Each carries the check that puts it in the red, since only red values go into the anamnesis.
 */
private fun currentAnamnesisMeasures(b: BilanData): List<Pair<AnamnesisMeasure, (String) -> ClinicalVigilanceLevel?>> {
    fun vital(reference: VitalReference): (String) -> ClinicalVigilanceLevel? = { vitalVisualAlertLevel(b, reference, it) }
    return listOf(
        AnamnesisMeasure("frequence_cardiaque", "FC", b.fc, "bpm") to vital(VitalReference.PULSE),
        AnamnesisMeasure("pression_gauche", "PA gauche", b.tension, "mmHg") to vital(VitalReference.SYSTOLIC_BLOOD_PRESSURE),
        AnamnesisMeasure("pression_droite", "PA droite", b.tensionDroite.orEmpty(), "mmHg") to vital(VitalReference.SYSTOLIC_BLOOD_PRESSURE),
        AnamnesisMeasure("spo2_air_ambiant", "SpO2 air ambiant", b.spo2, "%") to vital(VitalReference.OXYGEN_SATURATION),
        AnamnesisMeasure("frequence_respiratoire", "FR", b.fr, "cycles/min") to vital(VitalReference.RESPIRATORY_RATE),
        AnamnesisMeasure("temperature", "Température", b.temperature, "°C") to vital(VitalReference.TEMPERATURE),
        AnamnesisMeasure("glycemie", "Glycémie", b.glycemie, "g/L") to ::glycaemiaVisualAlertLevel,
        AnamnesisMeasure("cetonemie", "Cétonémie", b.acetone, "mmol/L") to ::ketonaemiaVisualAlertLevel,
    ).filter { (measure, _) -> measure.raw.isNotBlank() }
}

/**
 * Current values the red filter leaves out of the anamnesis (ANAMNESIS_ALL_CONSTANTS is off), so
 * the review can say they are still in the bilan.
 */
internal fun omittedCurrentAnamnesisMeasures(b: BilanData): List<String> =
    currentAnamnesisMeasures(b)
        .filter { (measure, level) -> level(measure.raw) != ClinicalVigilanceLevel.RED }
        .map { (measure, _) -> measure.words() }
