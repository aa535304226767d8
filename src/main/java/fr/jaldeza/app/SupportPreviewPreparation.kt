/*
 * Builds the support report the user reviews before confirming, and runs the network call on the
 * IO dispatcher. It checks network permission, credentials, and that the draft row matches the
 * current device and server. It then fetches the server's support context and either reuses the
 * row's frozen payload or assembles a new one from the row's fields. On success it publishes the
 * payload, the company name and a review prompt into Compose state. Any failure only sets an error
 * message and keeps the draft, and busyState is cleared in every outcome.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun prepareSupportPreview(
    context: Context,
    credentials: () -> Pair<String, String>?,
    row: JSONObject,
    server: String,
    frozen: Boolean,
    previewState: MutableState<JSONObject?>,
    companyState: MutableState<String>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        check(context.checkSelfPermission(android.Manifest.permission.INTERNET) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        val auth = credentials() ?: error("auth")
        // The draft's owner must equal the first credential element and its server the current
        // server; otherwise check throws and only the error message is shown.
        check(row.getString("owner") == auth.first && row.getString("server") == server)
        val supportContext = withContext(Dispatchers.IO) {
            supportContextRequest(server, auth)
        }
        // A pending payload is reused as is, but its scope must still match
        // the current server context before it is previewed.
        val payload = if (frozen) {
            row.getJSONObject("payload")
        } else {
            // Consent is set to true in the payload itself, but the send still depends on the
            // separate consent state that submitSupportReport checks.
            JSONObject()
                .put("requestId", row.getString("id"))
                .put("scope", supportContext.getString("scope"))
                .put("consent", true)
                .put("category", row.getString("category"))
                .put("severity", row.getString("severity"))
                .put("steps", row.getString("steps"))
                .put("expected", row.getString("expected"))
                .put("observed", row.getString("observed"))
                .put("technical", supportTechnical(context))
        }
        check(payload.getString("scope") == supportContext.getString("scope"))
        previewState.value = payload
        companyState.value = supportContext.getString("company")
        messageState.value =
            "Relisez le contenu exact avant de confirmer."
    } catch (_: Exception) {
        messageState.value =
            "Préparation impossible : connexion, identité ou établissement à vérifier. Brouillon conservé."
    } finally {
        busyState.value = false
    }
}
