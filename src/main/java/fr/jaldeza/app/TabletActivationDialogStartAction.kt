/*
 * Starts tablet activation. It marks the dialog as busy and shows a progress status, then launches
 * a new thread that runs TabletActivationDialogActivateAction with the same states, and that
 * action reports back on the main thread. The flag and the message are set on the caller's thread
 * before the thread starts, so the UI shows them right away.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

internal class TabletActivationDialogStartAction(
    private val inProgress: MutableState<Boolean>,
    private val showReviewAccess: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val reviewAccessKey: MutableState<String>,
    private val playName: MutableState<String>,
    private val playEmail: MutableState<String>,
    private val hospitalType: MutableState<String>,
    private val selectedHospitalId: MutableState<String>,
    private val selectedHospitalName: MutableState<String>,
    private val privacyAccepted: MutableState<Boolean>,
    private val trialRulesAccepted: MutableState<Boolean>,
    private val activationCode: MutableState<String>,
    private val onActivated: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // This is set before the worker starts, so the button label already reads as in progress
        // while activation runs.
        inProgress.value = true
        status.value = "Activation en cours…"
        // thread() with its default arguments starts the new thread at once. Each call starts its
        // own thread, and this method does not check inProgress first.
        thread(
            block = TabletActivationDialogActivateAction(
                context,
                showReviewAccess,
                reviewAccessKey,
                playName,
                playEmail,
                hospitalType,
                selectedHospitalId,
                selectedHospitalName,
                privacyAccepted,
                trialRulesAccepted,
                activationCode,
                onActivated,
                inProgress,
                status
            )
        )
    }
}
