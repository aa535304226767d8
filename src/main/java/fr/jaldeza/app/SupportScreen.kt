package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

private val supportCategories = listOf("Bilan", "Photos / ECG", "Envoi / réseau", "Feuille de route", "Autre")
private val supportSeverities = listOf("Bloquant", "Gênant", "Mineur")

private fun supportStateLabel(row: JSONObject): String = when (row.optString("state")) {
    "sent" -> "reçu — ${row.optString("ticket")}"
    "pending" -> "envoi non confirmé"
    "failed" -> "échec — à renvoyer"
    else -> "brouillon"
}

/**
 * "assistance": a report is written as a draft in the outbox, previewed exactly as it will leave,
 * and sent only with the crew's consent. The server's ticket is kept on the row.
 */
@Composable
fun SupportScreen(context: Context, assistanceUrl: String, onOpenArchive: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val credentials = remember { LoadTabletCredentials(context) }
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    val company = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val consent = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf(supportCategories.first()) }
    val severity = remember { mutableStateOf(supportSeverities.first()) }
    val steps = remember { mutableStateOf("") }
    val expected = remember { mutableStateOf("") }
    val observed = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        runCatching { reloadSupport(context, rows) }.onFailure { message.value = "Boîte d'envoi illisible." }
    }
    FormScreen("ASSISTANCE", "Signaler un problème à l'équipe JaldeZa", onBack, onBack, "RETOUR") {
        Text("NOUVEAU SIGNALEMENT", fontWeight = FontWeight.Bold, color = uiText)
        Text("Décrivez le problème sans nom de patient ni donnée médicale.", color = uiMuted)
        supportCategories.forEach { option -> ChoiceRow(option, category.value == option) { category.value = option } }
        supportSeverities.forEach { option -> ChoiceRow(option, severity.value == option) { severity.value = option } }
        SupportField("Étapes pour reproduire", steps)
        SupportField("Résultat attendu", expected)
        SupportField("Résultat observé", observed)
        Button(
            onClick = {
                val auth = credentials()
                if (auth == null) {
                    message.value = "Tablette non activée : l'assistance ne peut pas recevoir de signalement."
                } else {
                    // Owner and server are fixed now: the report can only leave from this tablet to this server.
                    val row = JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("owner", auth.first)
                        .put("server", assistanceUrl)
                        .put("category", category.value)
                        .put("severity", severity.value)
                        .put("steps", steps.value.trim())
                        .put("expected", expected.value.trim())
                        .put("observed", observed.value.trim())
                        .put("state", "draft")
                    runCatching { SupportOutbox.save(context, row); reloadSupport(context, rows) }
                        .onSuccess {
                            selected.value = row
                            preview.value = null
                            steps.value = ""; expected.value = ""; observed.value = ""
                            message.value = "Brouillon enregistré : préparez l'aperçu pour l'envoyer."
                        }
                        .onFailure { message.value = "Brouillon non enregistré : boîte d'envoi pleine ou stockage indisponible." }
                }
            },
            enabled = !busy.value && observed.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("ENREGISTRER LE BROUILLON") }

        Text("BOÎTE D'ENVOI", fontWeight = FontWeight.Bold, color = uiText)
        if (rows.value.isEmpty()) Text("Aucun signalement.", color = uiMuted)
        rows.value.forEach { row ->
            Card(
                onClick = { selected.value = row; preview.value = null; consent.value = false },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                val mark = if (selected.value?.optString("id") == row.optString("id")) "▶ " else ""
                Text("$mark${row.optString("category")} · ${row.optString("severity")} — ${supportStateLabel(row)}")
            }
        }
        selected.value?.let { row ->
            Text(row.optString("observed"), color = uiText)
            if (row.optString("state") != "sent") {
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // A row that already left keeps its exact payload, so a retry sends the same report.
                            prepareSupportPreview(
                                context, credentials, row, assistanceUrl, row.has("payload"),
                                preview, company, message, busy
                            )
                        }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("PRÉPARER L'APERÇU") }
            }
            preview.value?.let { payload ->
                Text("Destinataire : ${company.value}", fontWeight = FontWeight.Bold, color = uiText)
                Text(payload.toString(2), color = uiText)
                ChoiceRow("J'accepte l'envoi de ce contenu exact à l'assistance", consent.value) {
                    consent.value = !consent.value
                }
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            submitSupportReport(
                                context, credentials, row, assistanceUrl, payload,
                                consent, selected, rows, message, busy, preview
                            )
                        }
                    },
                    enabled = consent.value && !busy.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("ENVOYER À L'ASSISTANCE") }
            }
            TextButton(
                onClick = {
                    runCatching { SupportOutbox.remove(context, row.getString("id")); reloadSupport(context, rows) }
                    selected.value = null
                    preview.value = null
                },
                enabled = !busy.value
            ) { Text("RETIRER DE LA BOÎTE D'ENVOI") }
        }
        if (message.value.isNotBlank()) Text(message.value, color = uiText, fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = onOpenArchive, modifier = Modifier.fillMaxWidth()) { Text("ARCHIVES DE L'ASSISTANCE") }
    }
}

@Composable
private fun SupportField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2
    )
}
