package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/** The side picker above the mannequin. */
internal class SideChoice(private val sideState: MutableState<String>) : (String) -> Unit {
    override fun invoke(side: String) {
        sideState.value = side
    }
}

/** The side picker of the selected region; it offers only that region's sides. */
internal class AllowedSideChoice(private val sideState: MutableState<String>) : (String) -> Unit {
    override fun invoke(side: String) {
        sideState.value = side
    }
}

/** A new category lists other regions, so the previous region is dropped. */
internal class CategoryPick(
    private val categoryState: MutableState<String>,
    private val regionIdState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(category: String) {
        categoryState.value = category
        regionIdState.value = ""
    }
}

/**
 * A tap on the mannequin ("<category>|<side>") opens that category at its first region allowing
 * the side, and selects the lesion already placed there, if any. Nothing is recorded: the region
 * and side of the browser stay the reference.
 */
internal class RegionPick(
    private val categoryState: MutableState<String>,
    private val regionIdState: MutableState<String>,
    private val sideState: MutableState<String>,
    private val bilan: BilanData,
    private val lesionIdState: MutableState<String>,
    private val assessment: TraumaAssessment,
    private val onChange: (BilanData) -> Unit,
) : (String) -> Unit {
    override fun invoke(pick: String) {
        val category = pick.substringBefore('|')
        val side = pick.substringAfter('|', SIDE_MIDDLE)
        val region = traumaRegions.firstOrNull { it.category == category && side in it.allowedSides }
            ?: traumaRegions.firstOrNull { it.category == category } ?: return
        categoryState.value = category
        regionIdState.value = region.id
        sideState.value = if (side in region.allowedSides) side else region.allowedSides.first()
        lesionIdState.value = assessment.lesions
            .firstOrNull { it.regionId == region.id && it.side == sideState.value }?.id ?: lesionIdState.value
    }
}

/** Single selection in the region grid; the side follows what the region allows. */
internal class RegionToggle(
    private val regions: List<TraumaAnatomicalRegion>,
    private val regionIdState: MutableState<String>,
    private val sideState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        if (regionIdState.value == id) {
            regionIdState.value = ""
            return
        }
        val region = regions.firstOrNull { it.id == id } ?: return
        regionIdState.value = id
        if (sideState.value !in region.allowedSides) sideState.value = region.allowedSides.first()
    }
}

/** Typed crew notes of one lesion, saved in the bilan as they are typed. */
internal class ObservationsChangeHandler(
    private val lesion: TraumaDetailedLesion,
    private val assessment: TraumaAssessment,
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onChange(bilan.copy(traumaAssessment = assessment.with(lesion.copy(crewObservations = value))))
    }
}
