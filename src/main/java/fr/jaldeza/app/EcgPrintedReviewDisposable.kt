/*
 * Holds a lifecycle, its event observer and the review screen's Compose state holders so that one
 * dispose call can undo all of them. It is returned as a DisposableEffectResult, so Compose calls
 * dispose when the effect leaves.
 */
package fr.jaldeza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

/**
 * Detaches the lifecycle observer and resets the review state when the effect leaves composition.
 */
class EcgPrintedReviewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val ticket: MutableIntState,
    private val job: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val readback: MutableState<EcgPrintedReadback?>,
    private val checked: MutableState<Set<EcgPrintedField>>,
    private val checkedMessages: MutableState<Set<Int>>,
    private val values: MutableState<Map<EcgPrintedField, String>>,
    private val messages: MutableState<Map<Int, String>>,
    private val documentChecked: MutableState<Boolean>,
    private val transcriptionChecked: MutableState<Boolean>,
    private val showRaw: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops lifecycle callbacks from running while the next call
        // resets state.
        lifecycle.removeObserver(observer)
        // The holders are passed by position, ticket through showRaw. Several share the
        // MutableState<Boolean> type, so a change in the callee's parameter order would swap them
        // without a compile error.
        stopEcgPrintedReviewContent(
            ticket,
            job,
            busy,
            readback,
            checked,
            checkedMessages,
            values,
            messages,
            documentChecked,
            transcriptionChecked,
            showRaw,
        )
    }
}
