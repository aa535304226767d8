/*
 * Runs tablet activation for the entered code and passes the result to TabletActivationFinisher
 * through runOnMainThread. TabletActivationDialogStartAction invokes it on a separate thread, so
 * the finisher is the step that updates the UI-facing states.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class TabletActivationDialogActivateAction(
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
        // This call runs synchronously on the current worker thread and reads the code value as it
        // stands at that moment.
        val result = activateTablet(context, activationCode.value)
        // The finisher gets onActivated, inProgress and status so that it can update them on the
        // main thread.
        runOnMainThread(
            context,
            TabletActivationFinisher(
                result,
                onActivated,
                inProgress,
                status
            )
        )
    }
}
