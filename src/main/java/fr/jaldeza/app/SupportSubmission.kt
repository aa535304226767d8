/*
 * Sends a previewed report and records its progress in the local outbox. After the permission,
 * credential and SupportSubmissionPolicy checks, the row is saved as pending with its payload
 * before the network call, so a failed send leaves a stored copy to retry. The server receipt is
 * then validated, and the row is saved again as sent with its ticket. Each save is followed by
 * updating the selected row and reloading the list. On any failure, a stored row that is not yet
 * sent becomes failed. Finally, busy, preview and consent are reset, so every send needs fresh
 * consent.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun submitSupportReport(
    context: Context,
    credentials: () -> Pair<String, String>?,
    row: JSONObject,
    server: String,
    payload: JSONObject,
    consentState: MutableState<Boolean>,
    selectedState: MutableState<JSONObject?>,
    rowsState: MutableState<List<JSONObject>>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
    previewState: MutableState<JSONObject?>,
) {
    try {
        check(context.checkSelfPermission(android.Manifest.permission.INTERNET) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        val auth = credentials() ?: error("auth")
        check(
            SupportSubmissionPolicy.allowed(
                consent = consentState.value,
                draftDevice = row.getString("owner"),
                currentDevice = auth.first,
                draftServer = row.getString("server"),
                currentServer = server,
                networkPermission = context.checkSelfPermission(android.Manifest.permission.INTERNET) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED,
            ),
        )
        // Copies the row through its JSON text so the caller's row object is not modified; the
        // sent and failed rows are built the same way.
        val pending =
            JSONObject(row.toString()).put("payload", payload).put("state", "pending")
        SupportOutbox.save(context, pending)
        selectedState.value = pending
        reloadSupport(context, rowsState)
        val response = withContext(Dispatchers.IO) {
            supportReceiptRequest(server, auth, payload)
        }
        // Example: for id 42 the receipt must carry requestId 42 and ticket AND-42. Any mismatch
        // throws, and the catch block then marks the stored pending row as failed.
        check(
            SupportSubmissionPolicy.receiptMatches(
                row.getString("id"),
                response.getString("requestId"),
                response.getString("ticket"),
            ),
        )
        val sent = JSONObject(pending.toString())
            .put("state", "sent")
            .put("ticket", response.getString("ticket"))
        SupportOutbox.save(context, sent)
        selectedState.value = sent
        reloadSupport(context, rowsState)
        messageState.value = "Reçu par l’assistance : ${response.getString("ticket")}"
    } catch (_: Exception) {
        try {
            // Reads the stored row instead of using pending, because the failure may have happened
            // before pending was saved.
            val current = SupportOutbox.read(context)
                .firstOrNull { it.getString("id") == row.getString("id") }
            // Never downgrade a row that is already marked as sent.
            if (current != null && current.has("payload") && current.optString("state") != "sent") {
                val failed = JSONObject(current.toString()).put("state", "failed")
                SupportOutbox.save(context, failed)
                selectedState.value = failed
                reloadSupport(context, rowsState)
            }
        } catch (_: Exception) {
            // The outbox is left as it is; the failure message below is still shown.
        }
        messageState.value =
            "Envoi non confirmé. Brouillon conservé : réessayez manuellement avec la même référence."
    } finally {
        busyState.value = false
        previewState.value = null
        consentState.value = false
    }
}
