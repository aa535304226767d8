/*
 * Captures the mission, owner and generation under which an ECG import began.
 */
package fr.jaldeza.app

data class EcgImportScope(val mission: String, val owner: String, val generation: Long) {
    /**
     * Accepts only a non-blank mission, with every field still current and the bilan open.
     */
    fun matches(current: BilanData, currentGeneration: Long) =
        mission.isNotBlank() && mission == current.missionTrackingId &&
            owner == nativeEcgOwnerKey(current) &&
            generation == currentGeneration && !current.bilanCloture
}
