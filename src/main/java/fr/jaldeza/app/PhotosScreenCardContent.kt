/*
 * Builds the ECG card of the photos screen as a ColumnScope slot. It shows either the live FTP
 * reception details with their actions, or a single button to start reception. Which branch
 * appears depends on ecgReceiverActive together with the bilan's ecgReceptionId. The shared
 * MutableState holders are read here and handed to the PhotosScreen action objects built on each
 * recomposition. Changes to the bilan are not stored here; onChange is only passed on to the start
 * and import actions.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The MutableState fields are shared by reference with the caller and the action objects below, so
 * a write to them by either makes the reads made here recompose.
 */
internal class PhotosScreenCardContent(
    private val bilan: BilanData,
    private val context: Context,
    private val ecgReceiverActive: MutableState<Boolean>,
    private val onChange: (BilanData) -> Unit,
    private val configuredFtpPassword: MutableState<String>,
    private val ftpPasswordDraft: MutableState<String>,
    private val showEcgPasswordConfig: MutableState<Boolean>,
    private val showEcgSettings: MutableState<Boolean>,
    private val ecgImportInProgress: MutableState<Boolean>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        // A nested Column adds 14 dp of inner padding and stacks content from the top start.
        Column(
            modifier = Modifier
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("RÉCEPTION DIRECTE PC-ECG500", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text(
                "Transfert FTP local — aucun e-mail et aucun Internet requis. À utiliser uniquement sur le Wi-Fi de l'ambulance.",
                color = Color.DarkGray,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))

            // Details need both the flag and a non-blank code: an active flag with a blank code
            // falls through to the start button, so the code line is never shown empty.
            if (ecgReceiverActive.value && bilan.ecgReceptionId.isNotBlank()) {
                // Addresses are looked up again on every recomposition of this branch.
                val addresses = localEcgReceiverAddresses(context)
                Text("Réception active pour ce bilan", color = uiGreen, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // An empty list becomes a single prompt to check the Wi-Fi address, and two
                // addresses are shown joined as "first / second".
                Text("Serveur : ${addresses.ifEmpty { listOf("adresse Wi-Fi à vérifier") }.joinToString(" / ")}", fontSize = 13.sp)
                // Port and user name are literal text, not read from any state.
                Text("Port : 2121", fontSize = 13.sp)
                Text("Utilisateur : jaldeza", fontSize = 13.sp)
                // Reading configuredFtpPassword here makes this line update whenever that state
                // changes.
                Text("Mot de passe : ${configuredFtpPassword.value}", fontSize = 13.sp)
                Text("Code du bilan : ${bilan.ecgReceptionId}", fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Each action object is rebuilt per recomposition around the current state
                // holders.
                OutlinedButton(
                    onClick = PhotosScreenSettingsAction(
                        showEcgSettings = showEcgSettings
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Voir les paramètres de connexion") }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = PhotosScreenPasswordAction(
                        showEcgPasswordConfig = showEcgPasswordConfig
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Renseigner le mot de passe PC-ECG500") }
                Spacer(Modifier.height(10.dp))
                // Both buttons use weight 1f, so they split the row width equally after the 10 dp
                // gap.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The button is disabled, and its label is driven, by the same
                    // ecgImportInProgress state, so an import in progress cannot be started again
                    // from here.
                    Button(
                        onClick = PhotosScreenImportAction(
                            context = context,
                            bilan = bilan,
                            ecgImportInProgress = ecgImportInProgress,
                            onChange = onChange
                        ),
                        modifier = Modifier.weight(1f),
                        enabled = !ecgImportInProgress.value,
                        content = PhotosScreenImportLabel(ecgImportInProgress = ecgImportInProgress)
                    )
                    // This action gets the context and the receiver flag, but not the bilan.
                    OutlinedButton(
                        onClick = PhotosScreenOpenFolderAction(
                            context = context,
                            ecgReceiverActive = ecgReceiverActive
                        ),
                        modifier = Modifier.weight(1f)
                    ) { Text("Ouvrir dossier") }
                }
            } else {
                // The start action is handed the password values, the dialog and settings flags,
                // the receiver flag and onChange, because this branch displays none of them
                // itself.
                Button(
                    onClick = PhotosScreenStartAction(
                        context = context,
                        bilan = bilan,
                        onChange = onChange,
                        configuredFtpPassword = configuredFtpPassword,
                        ftpPasswordDraft = ftpPasswordDraft,
                        showEcgPasswordConfig = showEcgPasswordConfig,
                        ecgReceiverActive = ecgReceiverActive,
                        showEcgSettings = showEcgSettings
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Activer la réception FTP du PDF") }
                // This hint appears only while reception is inactive.
                Text("Ensuite, sur le PC-ECG500 : Export → FTP → PDF.", modifier = Modifier.padding(top = 6.dp), color = Color.DarkGray, fontSize = 13.sp)
            }
        }
    }
}
