/*
 * Runs the activation call with the code read from activationCode, then hands the result to
 * ActivationResultTask, scheduled through runOnMainThread with the same context.
 * StartTabletActivation builds this task and runs it on its own thread. inProgress, status and
 * onActivated are only passed through to the result task.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ActivateTabletTask(
    private val context: Context,
    private val showReviewAccess: MutableState<Boolean>,
    private val reviewAccessKey: MutableState<String>,
    private val playName: MutableState<String>,
    private val playEmail: MutableState<String>,
    private val hospitalType: MutableState<String>,
    private val selectedHospitalId: MutableState<String>,
    private val selectedHospitalName: MutableState<String>,
    private val privacyAccepted: MutableState<Boolean>,
    private val trialRulesAccepted: MutableState<Boolean>,
    private val activationCode: MutableState<String>,
    private val onActivated: () -> Unit,
    private val inProgress: MutableState<Boolean>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The code is read when the task runs, not when it was built, and this call may block
        // because it is off the main thread.
        val result = activateTablet(
            context,
            tabletActivationCodeOf(activationCode)
        )
        runOnMainThread(
            context,
            ActivationResultTask(result, onActivated, inProgress, status)
        )
    }
}
