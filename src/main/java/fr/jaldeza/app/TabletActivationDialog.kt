/*
 * Dialog that collects the 8-digit tablet activation code and hands every piece of its state to
 * TabletActivationDialogStartAction. The remembered states live across recompositions. Only the
 * code field is shown. The review access, Play identity, hospital and acceptance states start
 * empty or false and are passed along unchanged from here. TabletActivationFinisher takes the same
 * inProgress and status states: it clears the first and writes the server's message into the
 * second. The dialog then shows that message under the field.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Activation by the 8-digit code: the server checks the code and answers with the tablet's
 * credential, or refuses with a message shown here. The Play fields the actions carry stay empty
 * in a build that is not distributed through Play.
 */
@Composable
internal fun TabletActivationDialog(context: Context, onActivated: () -> Unit, onDismiss: () -> Unit) {
    // While true, both buttons are disabled and taps outside the dialog are ignored.
    val inProgress = remember { mutableStateOf(false) }
    // Also read by the confirm button's label, together with inProgress.
    val showReviewAccess = remember { mutableStateOf(false) }
    // Written by the code field's change handler and by the finisher. A blank value shows no
    // message line.
    val status = remember { mutableStateOf("") }
    val reviewAccessKey = remember { mutableStateOf("") }
    val playName = remember { mutableStateOf("") }
    val playEmail = remember { mutableStateOf("") }
    val hospitalType = remember { mutableStateOf("") }
    val selectedHospitalId = remember { mutableStateOf("") }
    val selectedHospitalName = remember { mutableStateOf("") }
    val privacyAccepted = remember { mutableStateOf(false) }
    val trialRulesAccepted = remember { mutableStateOf(false) }
    // The confirm button turns on only at exactly 8 characters: 7 keeps it off, 8 turns it on.
    val activationCode = remember { mutableStateOf("") }
    AlertDialog(
        // The answer of a running request still has to reach this dialog.
        onDismissRequest = { if (!inProgress.value) onDismiss() },
        title = { Text("ACTIVATION DE LA TABLETTE") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Saisissez le code d'activation à 8 chiffres fourni par JaldeZa.")
                // The NumberPassword keyboard offers digits and masks them. The change handler
                // also receives status, so editing the code can rewrite the message.
                OutlinedTextField(
                    value = activationCode.value,
                    onValueChange = TabletActivationCodeChangeHandler(activationCode, status),
                    label = { Text("Code d'activation") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true
                )
                if (status.value.isNotBlank()) Text(status.value, color = uiText)
            }
        },
        confirmButton = {
            Button(
                onClick = TabletActivationDialogStartAction(
                    inProgress, showReviewAccess, status, context, reviewAccessKey, playName, playEmail,
                    hospitalType, selectedHospitalId, selectedHospitalName, privacyAccepted,
                    trialRulesAccepted, activationCode, onActivated
                ),
                enabled = !inProgress.value && activationCode.value.length == 8
            ) { with(TabletActivationDialogButtonLabel(inProgress, showReviewAccess)) { Content() } }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !inProgress.value) { CancelButtonText(this) }
        }
    )
}
