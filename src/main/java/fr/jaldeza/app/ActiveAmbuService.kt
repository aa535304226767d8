package fr.jaldeza.app

import java.io.Serializable

/** The crew's current service (shift); its id is stamped on the checks made during it. */
data class ActiveAmbuService(
    val id: String = "",
    val equipage: String = "",
    // Set on the service screen; the route sheet and its missions take their vehicle from here.
    val vehicle: ServiceVehicle = ServiceVehicle(),
    val members: List<ServiceCrewMember> = emptyList(),
    val secteur: String = "",
    val startedAt: String = "",
) : Serializable {
    /** The crew as written on controls; null when no crew was entered. */
    fun crewLabel(): String? = equipage.trim().takeIf { it.isNotEmpty() }

    companion object {
        private const val serialVersionUID = 1L
    }
}
