package fr.jaldeza.app

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject

/** JVM property that points runs and tests on this machine at a local server; unset, the built-in address is used. */
const val SERVER_URL_PROPERTY = "jaldeza.server.url"

/** Read on every use, so a server started after the app is loaded is still taken into account. */
internal val SERVER_URL: String
    get() = System.getProperty(SERVER_URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        ?: BuildConfig.JALDEZA_SERVER_URL

/** The update address keeps its built-in path below whichever server is in use. */
internal val APP_UPDATE_URL: String
    get() = SERVER_URL + BuildConfig.JALDEZA_UPDATE_URL.removePrefix(BuildConfig.JALDEZA_SERVER_URL)

private const val TABLET_DEVICE_ID_KEY = "tablet_device_id"
private const val TABLET_TOKEN_KEY = "tablet_token"

/** The HTTP status and the JSON body of one answer; a body that is not JSON reads as empty. */
internal class ServerReply(val status: Int, val body: JSONObject) {
    val ok: Boolean get() = status in 200..299

    /** The server's own explanation when it gives one, since the crew must see why it refused. */
    val message: String get() = body.optString("message").ifBlank { "réponse du serveur $status" }
}

/**
 * One JSON exchange: GET without payload, POST with one. The cast to HttpsURLConnection fails for
 * any other scheme, so a device token or a patient document never leaves in clear text.
 */
internal fun serverExchange(url: String, deviceId: String?, token: String?, payload: JSONObject?): ServerReply {
    val connection = URL(url).openConnection() as HttpsURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Accept", "application/json")
        deviceId?.let { connection.setRequestProperty("X-Device-Id", it) }
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (payload != null) {
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
        }
        val status = connection.responseCode
        val text = (if (status < 400) connection.inputStream else connection.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            .orEmpty()
        return ServerReply(status, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
    } finally {
        connection.disconnect()
    }
}

/** Support calls: any answer other than a success is an exception, which the support screens catch. */
internal fun supportHttp(
    server: String,
    deviceId: String,
    token: String,
    path: String,
    payload: JSONObject? = null,
): JSONObject {
    val reply = serverExchange(server.trimEnd('/') + path, deviceId, token, payload)
    if (!reply.ok) throw IOException(reply.message)
    return reply.body
}

/** The credential the licence server gave at activation, or null while the tablet is not activated. */
internal fun tabletCredentials(context: Context): TabletCredentials? {
    val prefs = securePrefs(context)
    val deviceId = prefs.getString(TABLET_DEVICE_ID_KEY, null)
    val token = prefs.getString(TABLET_TOKEN_KEY, null)
    return if (deviceId.isNullOrBlank() || token.isNullOrBlank()) null else TabletCredentials(deviceId, token)
}

/** What the activation dialog reports once the server has answered. */
data class TabletActivationResult(val activated: Boolean, val message: String)

/**
 * Sends the activation code; blocking, so it runs on the dialog's worker thread. Only an answer
 * carrying a device id and token activates the tablet; every refusal shows the server's message.
 */
internal fun activateTablet(context: Context, code: String): TabletActivationResult =
    try {
        val reply = serverExchange(
            "$SERVER_URL/api/tablets/activate",
            null,
            null,
            JSONObject()
                .put("code", code)
                .put("model", Build.MODEL.orEmpty())
                .put("appVersion", BuildConfig.VERSION_NAME),
        )
        val deviceId = reply.body.optString("deviceId")
        val token = reply.body.optString("token")
        if (reply.ok && deviceId.isNotBlank() && token.isNotBlank()) {
            check(
                securePrefs(context).edit()
                    .putString(TABLET_DEVICE_ID_KEY, deviceId)
                    .putString(TABLET_TOKEN_KEY, token)
                    .commit(),
            )
            // The access rights come with the credential, so TabletActivateAction can reload them at once.
            reply.body.optJSONObject("access")?.let { persistPlayAccess(context, it) }
            TabletActivationResult(true, "Tablette activée.")
        } else {
            TabletActivationResult(false, reply.body.optString("message").ifBlank { "Activation refusée (${reply.status})." })
        }
    } catch (_: IOException) {
        TabletActivationResult(false, "Serveur injoignable : vérifiez la connexion puis réessayez.")
    } catch (_: Exception) {
        TabletActivationResult(false, "Activation impossible : réponse du serveur illisible ou enregistrement refusé.")
    }

/**
 * Tells the server that this tablet is in service. Nothing is shown and a failure is dropped: the
 * next heartbeat repeats it. Runs on its own thread since callers are on the main thread.
 */
internal fun sendTabletHeartbeatSilently(context: Context, afterActivation: Boolean) {
    val credentials = tabletCredentials(context) ?: return
    thread(name = "jaldeza-heartbeat") {
        runCatching {
            serverExchange(
                "$SERVER_URL/api/tablets/heartbeat",
                credentials.deviceId,
                credentials.token,
                JSONObject()
                    .put("appVersion", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("afterActivation", afterActivation),
            )
        }
    }
}

/** Sent with a check's PDF so the portal can file it without opening the document. */
data class OperationalUploadMetadata(
    val controlType: String,
    val vehicle: String,
    val registration: String,
    val createdAt: String,
    val validatedBy: String,
    val issueCount: Int,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("controlType", controlType)
        .put("vehicle", vehicle)
        .put("registration", registration)
        .put("createdAt", createdAt)
        .put("validatedBy", validatedBy)
        .put("issueCount", issueCount)
}

/** One upload's outcome; [retryable] marks failures a later send may cure, which callers queue. */
data class UploadResult(
    val success: Boolean,
    val documentId: String?,
    val message: String,
    val retryable: Boolean,
)

/**
 * Uploads a PDF with the mission it belongs to; blocking, so callers run it on a worker thread.
 * Network loss, overload and server faults are retryable; a refusal of the document is not.
 */
internal fun uploadPdfToServerDetailed(
    context: Context,
    pdf: File,
    bilan: BilanData,
    metadata: OperationalUploadMetadata? = null,
    kind: String = metadata?.controlType ?: "bilan",
): UploadResult {
    val credentials = tabletCredentials(context)
        ?: return UploadResult(false, null, "tablette non activée", false)
    return try {
        val payload = JSONObject()
            .put("kind", kind)
            .put("missionTrackingId", bilan.missionTrackingId)
            .put("fileName", pdf.name)
            .put("pdf", Base64.getEncoder().encodeToString(pdf.readBytes()))
        metadata?.let { payload.put("metadata", it.toJson()) }
        val reply = serverExchange("$SERVER_URL/api/uploads", credentials.deviceId, credentials.token, payload)
        if (reply.ok) {
            UploadResult(true, reply.body.optString("id").ifBlank { null }, "reçu", false)
        } else {
            UploadResult(false, null, reply.message, reply.status >= 500 || reply.status == 408 || reply.status == 429)
        }
    } catch (_: IOException) {
        UploadResult(false, null, "réseau indisponible", true)
    } catch (e: Exception) {
        // Callers run this on a bare worker thread: any other fault becomes a result, not a crash.
        UploadResult(false, null, e.message ?: "erreur d'envoi", false)
    }
}
