package fr.jaldeza.app

/**
 * True only when the analyzed data carries a mission tracking id and equals the current data.
 */
internal fun guidanceSnapshotMatches(
    analyzed: BilanData,
    current: BilanData,
): Boolean = analyzed.missionTrackingId.isNotBlank() && analyzed == current
