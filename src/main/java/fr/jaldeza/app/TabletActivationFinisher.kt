package fr.jaldeza.app

import androidx.compose.runtime.MutableState

/**
 * Runs on the main thread with the server's answer: the dialog shows the server's message, and
 * only an accepted code calls onActivated. A refusal leaves the tablet not activated.
 */
internal class TabletActivationFinisher(
    private val result: TabletActivationResult,
    private val onActivated: () -> Unit,
    private val inProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        inProgress.value = false
        status.value = result.message
        if (result.activated) onActivated()
    }
}

/** ActivateTabletTask's name for the same step. */
internal typealias ActivationResultTask = TabletActivationFinisher
