package fr.jaldeza.app

import java.io.Serializable

/**
 * One timed set of vitals taken during a mission. dossierKey ties it to the patient's dossier
 * (vitalDossierKey), so measures of another patient are never compared with this one.
 */
data class VitalSnapshot(
    val dossierKey: String = "",
    val recordedAt: String = "",
    val label: String = "",
    val fc: String = "",
    val tension: String = "",
    val tensionDroite: String? = null,
    val spo2: String = "",
    // SpO2 under oxygen, kept apart from the room-air value.
    val spo2O2: String? = null,
    val fr: String = "",
    val temperature: String = "",
    val glycemie: String = "",
    val douleur: String = "",
    val glasgow: String? = null,
    val hemocue: String = "",
    val cetonemie: String = "",
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
