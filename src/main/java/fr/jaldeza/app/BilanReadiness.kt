package fr.jaldeza.app

import android.content.Context

/**
 * What the crew should look at before the bilan leaves: times out of order, a mission report the
 * PDF leaves out, scanned pages not yet in the bilan. Each part words its own messages.
 */
internal fun bilanReadinessWarnings(context: Context, b: BilanData): List<String> =
    missionChronologyWarnings(b) +
        missionReportReadinessWarnings(b, loadVitalSnapshots(context, b)) +
        pendingScannerWarnings(context, b)

/** The mission report the PDF carries: a validated one that still matches the bilan, else none. */
internal fun validatedMissionReport(context: Context, b: BilanData): String? {
    if (b.dataOrigins?.containsKey("internal.mission.report.v1") != true) return null
    if (missionReportReadinessWarnings(b, loadVitalSnapshots(context, b)).isNotEmpty()) return null
    return missionReportState(b)?.text
}
