package fr.jaldeza.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * "signature": drawn on the same pad as the route sheet's. Each stroke is saved with the bilan when
 * the finger lifts, so the PDF carries exactly what the pad shows.
 */
@Composable
fun SignatureScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onExportClick: () -> Unit,
) {
    val signature = bilanSignature(bilan)
    FormScreen(
        "SIGNATURE",
        signature?.let { "Signé le ${it.signedAt}" } ?: "Signer dans le cadre ci-dessous.",
        onBack,
        onBack,
        "RETOUR À LA SYNTHÈSE"
    ) {
        RouteSheetSignaturePad(pointsToSignature(signature?.strokes.orEmpty())) { strokes ->
            onBilanChange(bilan.withSignature(signatureToPoints(strokes)))
        }
        OutlinedButton(onClick = { onBilanChange(bilan.withSignature(emptyList())) }, modifier = Modifier.fillMaxWidth()) {
            Text("EFFACER LA SIGNATURE")
        }
        Button(onClick = onExportClick, modifier = Modifier.fillMaxWidth()) { Text("EXPORT ET ENVOI") }
    }
}
