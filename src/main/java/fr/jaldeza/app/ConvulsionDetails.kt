package fr.jaldeza.app

import java.io.Serializable

/** Convulsion details of the bilan; only the onset time is read so far. */
data class ConvulsionDetails(
    val heureDebut: String = "",
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
