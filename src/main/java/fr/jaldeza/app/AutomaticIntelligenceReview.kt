/*
 * Builds deduplicated clinical alerts from an analysis, and runs a debounced, cancellable review
 * of a bilan that publishes Checking and then Ready or Unavailable. After each suspending step it
 * checks cancellation and the caller's isCurrent, so a stale run stops without publishing.
 */
package fr.jaldeza.app

import fr.jaldeza.app.medicalengine.FeatureGroup
import fr.jaldeza.app.medicalengine.FindingSeverity
import fr.jaldeza.app.medicalengine.MedicalAnalysisResult
import fr.jaldeza.app.medicalengine.RuleValidationStatus

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal fun approvedClinicalAlerts(analysis: MedicalAnalysisResult): List<ApprovedClinicalAlert> {
    // Throws IllegalStateException when the analysis is unavailable, instead of returning an empty
    // list.
    check(analysis.available) { "Analyse clinique indisponible" }
    // Sorted distinct triggers make the id independent of trigger order, and sorting before
    // distinctBy keeps the highest-severity copy of each id.
    return analysis.findings
        .asSequence()
        .filter {
            it.featureGroup == FeatureGroup.CLINICAL_DECISION_SUPPORT &&
                it.validationStatus == RuleValidationStatus.APPROVED &&
                (it.severity == FindingSeverity.CLINICAL_ALERT || it.severity == FindingSeverity.MAJOR)
        }
        .map { finding ->
            ApprovedClinicalAlert(
                id = reviewEvidenceKey(
                    "approved-clinical",
                    finding.ruleId,
                    finding.ruleVersion,
                    *finding.triggeredBy.distinct().sorted().toTypedArray(),
                ),
                ruleId = finding.ruleId,
                ruleVersion = finding.ruleVersion,
                severity = finding.severity,
                title = finding.title,
                explanation = finding.explanation,
            )
        }
        .sortedByDescending { it.severity }
        .distinctBy { it.id }
        .toList()
}

internal suspend fun runAutomaticIntelligenceReview(
    bilan: BilanData,
    loadHistory: suspend (BilanData) -> List<VitalSnapshot>,
    isCurrent: () -> Boolean,
    publish: (AutomaticIntelligenceReviewState) -> Unit,
    debounce: suspend () -> Unit = { delay(450) },
    historyStillCurrent: suspend () -> Boolean = { true },
    readClinicalAlerts: ((BilanData) -> List<ApprovedClinicalAlert>)? = null,
) {
    // A bilan that can't be reviewed, or an already stale run, publishes nothing at all.
    if (!canReviewBilan(bilan) || !isCurrent()) return
    publish(AutomaticIntelligenceReviewState.Checking)
    try {
        debounce()
        coroutineContext.ensureActive()
        if (!isCurrent()) return
        val history = loadHistory(bilan)
        coroutineContext.ensureActive()
        if (!isCurrent()) return
        // Cancellation is rethrown here so that it isn't taken for an alert-reading failure, which
        // instead yields Ready with clinicalUnavailable.
        val next = withContext(Dispatchers.Default) {
            val review = buildIntelligenceReview(bilan, history)
            try {
                AutomaticIntelligenceReviewState.Ready(
                    review = review,
                    clinicalAlerts = readClinicalAlerts?.invoke(bilan).orEmpty(),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AutomaticIntelligenceReviewState.Ready(
                    review = review,
                    clinicalUnavailable = true,
                )
            }
        }
        coroutineContext.ensureActive()
        if (!isCurrent()) return
        // A false result drops the finished state without publishing Unavailable.
        val stillCurrent = historyStillCurrent()
        coroutineContext.ensureActive()
        if (stillCurrent && isCurrent()) publish(next)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Failures from debounce, history loading or the review publish Unavailable only while the
        // run is active and current.
        coroutineContext.ensureActive()
        if (isCurrent()) publish(AutomaticIntelligenceReviewState.Unavailable)
    }
}
