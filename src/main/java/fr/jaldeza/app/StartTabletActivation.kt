/*
 * Starts tablet activation from the button. On the calling thread it sets inProgress and an
 * in-progress status message, then starts a new thread that runs ActivateTabletTask with the same
 * states and callback. ActivateTabletTask passes inProgress, status and onActivated on to
 * ActivationResultTask once the call returns.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

internal class StartTabletActivation(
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
        // Set before the thread starts, so the button label switches to "ACTIVATION…" at once,
        // even if the call returns quickly.
        setTabletInProgress(inProgress, true)
        setTabletStatus(status, "Activation en cours…")

        // Activation runs off the main thread; the task posts its result back to it.
        thread(
            block = ActivateTabletTask(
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
