/*
 * Defines the trauma data kept in a bilan: an assessment holds lesions, each tied to a region id
 * and a side, with signs, two pain scores and crew notes. traumaRegions is the fixed catalogue the
 * browser lists by category, whose allowedSides limit which sides a lesion may take; lesions refer
 * to it by id only. traumaAnatomicalDisplay builds the French label of a region and side, and
 * traumaTransmissionSummary uses it to turn the lesions into transmission text.
 */
package fr.jaldeza.app

import java.io.Serializable
import java.util.UUID

/** A region of the anatomical browser; category is the group it is listed under. */
data class TraumaAnatomicalRegion(
    val id: String,
    val label: String,
    val allowedSides: List<String>,
    val category: String,
)

/** An EVA score (0–10), null while not assessed. */
data class TraumaPainAssessment(val score: Int? = null) : Serializable {
    /**
     * A fixed serialVersionUID lets Java serialization read stored forms again while the fields
     * stay compatible.
     */
    companion object {
        private const val serialVersionUID = 1L
    }
}

/** One lesion placed on the body, with its signs, pain before and after the gesture, and notes. */
data class TraumaDetailedLesion(
    val id: String = UUID.randomUUID().toString(),
    val regionId: String,
    val side: String,
    val signs: List<String> = emptyList(),
    val initialPainAssessment: TraumaPainAssessment = TraumaPainAssessment(),
    val afterMovementPainAssessment: TraumaPainAssessment = TraumaPainAssessment(),
    val crewObservations: String = "",
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}

/**
 * Defaults to an empty list. with() leaves the list unchanged when no lesion has that id; it never
 * appends.
 */
data class TraumaAssessment(val lesions: List<TraumaDetailedLesion> = emptyList()) : Serializable {
    /** The same list with this lesion replaced (matched by id). */
    fun with(lesion: TraumaDetailedLesion) = copy(lesions = lesions.map { if (it.id == lesion.id) lesion else it })

    companion object {
        private const val serialVersionUID = 1L
    }
}

/**
 * These values are stored in lesion.side and compared by equality, so a side string other than the
 * right or left value shows as the plain region label.
 */
const val SIDE_RIGHT = "Droit"
const val SIDE_LEFT = "Gauche"
const val SIDE_MIDDLE = "Médian"

val TRAUMA_SIDES = listOf(SIDE_RIGHT, SIDE_LEFT, SIDE_MIDDLE)

/**
 * Paired regions exclude the midline; rachis_cervical takes only the midline.
 */
private val paired = listOf(SIDE_RIGHT, SIDE_LEFT)
private val anySide = TRAUMA_SIDES

/**
 * Order matters: a mannequin pick takes the first region of the category that allows the side, so
 * "Bras|Droit" opens epaule and "Tête|Médian" opens crane.
 */
val traumaRegions: List<TraumaAnatomicalRegion> = listOf(
    TraumaAnatomicalRegion("crane", "Crâne", anySide, "Tête"),
    TraumaAnatomicalRegion("face", "Face", anySide, "Tête"),
    TraumaAnatomicalRegion("oeil", "Œil", paired, "Tête"),
    TraumaAnatomicalRegion("rachis_cervical", "Rachis cervical", listOf(SIDE_MIDDLE), "Cou"),
    TraumaAnatomicalRegion("cou", "Cou", anySide, "Cou"),
    TraumaAnatomicalRegion("thorax", "Thorax", anySide, "Tronc"),
    TraumaAnatomicalRegion("abdomen", "Abdomen", anySide, "Tronc"),
    TraumaAnatomicalRegion("dos", "Dos / rachis", anySide, "Tronc"),
    TraumaAnatomicalRegion("epaule", "Épaule", paired, "Bras"),
    TraumaAnatomicalRegion("bras", "Bras", paired, "Bras"),
    TraumaAnatomicalRegion("coude", "Coude", paired, "Bras"),
    TraumaAnatomicalRegion("avant_bras", "Avant-bras", paired, "Bras"),
    TraumaAnatomicalRegion("poignet", "Poignet", paired, "Main"),
    TraumaAnatomicalRegion("main", "Main", paired, "Main"),
    TraumaAnatomicalRegion("doigts", "Doigts", paired, "Main"),
    TraumaAnatomicalRegion("bassin", "Bassin", anySide, "Bassin"),
    TraumaAnatomicalRegion("hanche", "Hanche", paired, "Bassin"),
    TraumaAnatomicalRegion("cuisse", "Cuisse", paired, "Jambe"),
    TraumaAnatomicalRegion("genou", "Genou", paired, "Jambe"),
    TraumaAnatomicalRegion("jambe", "Jambe", paired, "Jambe"),
    TraumaAnatomicalRegion("cheville", "Cheville", paired, "Pied"),
    TraumaAnatomicalRegion("pied", "Pied", paired, "Pied"),
)

/** The signs a lesion can carry, as offered on the lesion card. */
val TRAUMA_SIGNS = listOf("Plaie", "Hématome", "Œdème", "Déformation", "Douleur", "Impotence", "Saignement", "Brûlure")

/**
 * Ids whose noun takes a feminine adjective; only the right side changes, since "gauche" is the
 * same in both genders.
 */
private val feminineRegions = setOf("face", "epaule", "main", "hanche", "cuisse", "jambe", "cheville")

/** "Genou droit", "Main droite", "Doigts gauches"; a midline region keeps its plain name. */
fun traumaAnatomicalDisplay(region: TraumaAnatomicalRegion, side: String): String {
    // Only doigts is plural, so the adjective takes an s: "Doigts droits".
    val plural = if (region.id == "doigts") "s" else ""
    return when (side) {
        // For example hanche on the right gives "Hanche droite", face on the left gives "Face
        // gauche"; the midline or any other side gives the label alone.
        SIDE_RIGHT -> "${region.label} droit${if (region.id in feminineRegions) "e" else ""}$plural"
        SIDE_LEFT -> "${region.label} gauche$plural"
        else -> region.label
    }
}

/**
 * A bilan with no trauma assessment is read as one with no lesions.
 */
fun traumaAssessment(b: BilanData): TraumaAssessment = b.traumaAssessment ?: TraumaAssessment()

/** One line per lesion for the transmission; blank without lesion. */
fun traumaTransmissionSummary(b: BilanData): String = traumaAssessment(b).lesions.mapNotNull { lesion ->
    val region = traumaRegions.firstOrNull { it.id == lesion.regionId } ?: return@mapNotNull null
    // Empty parts are dropped and the rest joined with " — ": a right knee with Plaie and initial
    // EVA 6 gives "Genou droit — Plaie — EVA initiale 6/10". Lesions whose region id is not in the
    // catalogue are skipped; no lesion gives an empty string.
    listOfNotNull(
        traumaAnatomicalDisplay(region, lesion.side),
        lesion.signs.joinToString(", ").takeIf { it.isNotEmpty() },
        lesion.initialPainAssessment.score?.let { "EVA initiale $it/10" },
        lesion.afterMovementPainAssessment.score?.let { "EVA après geste $it/10" },
        lesion.crewObservations.trim().takeIf { it.isNotEmpty() },
    ).joinToString(" — ")
}.joinToString("\n")
