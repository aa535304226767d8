package fr.jaldeza.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Opens the PC-ECG500 receiver for this bilan. The card shows the receiver as active at once; the
 * start outcome comes back on the main thread and undoes that if port 2121 did not open.
 */
internal fun photosScreenStartEcgReceiver(
    context: Context,
    bilan: BilanData,
    onChange: (BilanData) -> Unit,
    configuredFtpPassword: MutableState<String>,
    ftpPasswordDraft: MutableState<String>,
    showEcgPasswordConfig: MutableState<Boolean>,
    ecgReceiverActive: MutableState<Boolean>,
    showEcgSettings: MutableState<Boolean>,
) {
    // Without a password the PC-ECG500 cannot log in: the dialog asks for one, and saving it
    // comes back here.
    if (!validEcgFtpPassword(configuredFtpPassword.value)) {
        ftpPasswordDraft.value = configuredFtpPassword.value
        showEcgPasswordConfig.value = true
        return
    }
    // The code is kept in the bilan, so the reports received under it stay with this patient.
    val receptionId = bilan.ecgReceptionId.ifBlank {
        UUID.randomUUID().toString().take(8).uppercase().also { onChange(bilan.copy(ecgReceptionId = it)) }
    }
    ecgReceiverActive.value = true
    showEcgSettings.value = true
    val appContext = context.applicationContext
    thread(name = "ecg-receiver-start") {
        val running = EcgSftpReceiverService.start(appContext, receptionId)
        Handler(Looper.getMainLooper()).post {
            EcgReceiverStartFailure(running, context, ecgReceiverActive, showEcgSettings).invoke()
        }
    }
}
