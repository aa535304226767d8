/*
 * Draws the ECG reception panel inside a column: a fixed title and hint, then one of two branches.
 * When the receiver is active and the bilan has a reception code, it shows the connection details
 * along with buttons for settings, the FTP password, importing and closing. Otherwise it shows
 * only the prepare button. Every flag and dialog toggle is a caller-owned state that is passed in.
 * The action objects write to those states, and the resulting recomposition switches branches or
 * opens dialogs.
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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PhotosScreenColumnContent(
    private val bilan: BilanData,
    private val context: Context,
    private val ecgReceiverActive: MutableState<Boolean>,
    private val onChange: (BilanData) -> Unit,
    private val configuredFtpPassword: MutableState<String>,
    private val ftpPasswordDraft: MutableState<String>,
    private val showEcgPasswordConfig: MutableState<Boolean>,
    private val showEcgSettings: MutableState<Boolean>,
    private val ecgImportInProgress: MutableState<Boolean>,
    private val ecgImportFence: AsyncResultFence,
    private val currentEcgBilan: State<BilanData>,
    private val commitEcgPages: State<(EcgImportScope, List<PhotoItem>) -> Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier
                .padding(14.dp)
        ) {
            Text(
                text = "RÉCEPTION DIRECTE PC-ECG500",
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(5.dp))

            Text(
                text =
                    "Transfert FTP local — aucun e-mail et aucun Internet requis. À utiliser " +
                            "uniquement sur le Wi-Fi de l'ambulance.",
                color = uiMuted,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(10.dp))

            // Both conditions must hold. An active flag with a null or blank reception code
            // (orEmpty turns null into "") falls back to the prepare branch.
            if (ecgReceiverActive.value && bilan.ecgReceptionId.orEmpty().isNotBlank()) {
                // This call is not remembered, so it runs again on every recomposition of this
                // branch.
                val serverAddresses = localEcgReceiverAddresses(context)

                Text(
                    text = "Réception active pour ce bilan",
                    color = uiGreen,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(6.dp))

                Text(
                    text = "Serveur : ${serverAddresses.ifEmpty { listOf("adresse Wi-Fi à vérifier") }.joinToString(" / ")}",
                    fontSize = 13.sp
                )

                Text(
                    text = "Port : 2121",
                    fontSize = 13.sp
                )

                Text(
                    text = "Utilisateur : jaldeza",
                    fontSize = 13.sp
                )

                // This shows the configured password, not ftpPasswordDraft. Only the prepare
                // action receives the draft.
                Text(
                    text = "Mot de passe : ${configuredFtpPassword.value}",
                    fontSize = 13.sp
                )

                Text(
                    text = "Code du bilan : ${bilan.ecgReceptionId.orEmpty()}",
                    fontSize = 13.sp
                )

                Spacer(Modifier.height(10.dp))

                OutlinedButton(
                    onClick = remember { ShowEcgSettingsAction(showEcgSettings) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Réglages de réception du PC-ECG500")
                }

                Spacer(Modifier.height(10.dp))

                OutlinedButton(
                    onClick = remember { ShowEcgPasswordConfigAction(showEcgPasswordConfig) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Mot de passe FTP du PC-ECG500…")
                }

                Spacer(Modifier.height(10.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = ImportEcgPagesAction(
                            context = context,
                            ecgImportFence = ecgImportFence,
                            ecgImportInProgress = ecgImportInProgress,
                            currentEcgBilan = currentEcgBilan,
                            commitEcgPages = commitEcgPages
                        ),
                        enabled = !ecgImportInProgress.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        // The label reads the same progress state, so the text and the enabled
                        // flag change together.
                        EcgImportLabel(ecgImportInProgress)
                    }

                    OutlinedButton(
                        onClick = StopEcgReceiverAction(context, ecgReceiverActive),
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Fermer")
                    }
                }
            } else {
                Button(
                    onClick = PrepareEcgImportAction(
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
                ) {
                    Text("Préparer l'import ECG")
                }

                // This hint appears only before reception is prepared.
                Text(
                    text = "Ensuite, sur le PC-ECG500 : Export → FTP → PDF.",
                    color = uiMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}
