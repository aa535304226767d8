// Stand-in for the JaldeZa server (BuildConfig.JALDEZA_SERVER_URL), which cannot be reached from here:
// the support context and reports, the app-update offer, PDF uploads (route sheet, material +
// vehicle check), and the tablet activation and heartbeat of the licence server. As that licence
// server, it refuses every activation. It serves HTTPS with a key made on this machine at start;
// clients trust it through trustStore (or useFromThisJvm() in the same JVM). Tests start and stop it;
// main() starts it alone.
package fr.jaldeza.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class JaldezaServerStandIn(
    private val devices: List<Device> = emptyList(),
    private val update: OfferedUpdate? = null,
    private val port: Int = 0,
) {
    /** A tablet the real server activated earlier: its credential and the company it works for. */
    data class Device(val deviceId: String, val token: String, val companyId: String, val companyName: String)

    /** The release the update address offers: its version and the package file served. */
    data class OfferedUpdate(val versionCode: Int, val versionName: String, val file: File)

    /** A PDF as it arrived, with what was sent about it. */
    class Upload(
        val id: String,
        val deviceId: String,
        val kind: String,
        val missionTrackingId: String,
        val fileName: String,
        val metadata: JSONObject?,
        val pdf: File,
    )

    /** The support reports filed, each the payload as received plus the device and ticket. */
    val reports = CopyOnWriteArrayList<JSONObject>()
    val uploads = CopyOnWriteArrayList<Upload>()
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val activationAttempts = CopyOnWriteArrayList<JSONObject>()

    internal val dir: File = Files.createTempDirectory("jaldeza-server").toFile()
    val trustStore = File(dir, "truststore.p12")
    val storePassword: String = UUID.randomUUID().toString()
    private val updatePath = BuildConfig.JALDEZA_UPDATE_URL.removePrefix(BuildConfig.JALDEZA_SERVER_URL)
    private val uploadCount = AtomicInteger()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    val url: String get() = "https://127.0.0.1:${checkNotNull(server).address.port}"

    fun start(): JaldezaServerStandIn {
        val keyStore = makeKey()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, storePassword.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val pool = Executors.newFixedThreadPool(4)
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = pool
            route("/api/support/context", ::supportContext)
            route("/api/support/reports", ::supportReport)
            route("/api/tablets/activate", ::activate)
            route("/api/tablets/heartbeat", ::heartbeat)
            route("/api/uploads", ::upload)
            route(updatePath, ::appUpdate)
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        dir.deleteRecursively()
    }

    /** Points this JVM's app code at the stand-in and makes its HTTPS clients trust the key. */
    fun useFromThisJvm() {
        val trusted = KeyStore.getInstance("PKCS12").apply { trustStore.inputStream().use { load(it, storePassword.toCharArray()) } }
        val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        val tls = SSLContext.getInstance("TLS").apply { init(null, managers.trustManagers, null) }
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        System.setProperty(SERVER_URL_PROPERTY, url)
    }

    /** A fresh RSA key for 127.0.0.1 made by the JDK's keytool; its certificate alone goes into the trust store. */
    private fun makeKey(): KeyStore {
        val keyFile = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "jaldeza", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-storetype", "PKCS12", "-keystore", keyFile.path,
            "-storepass", storePassword, "-keypass", storePassword,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool: $output" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, storePassword.toCharArray()) } }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("jaldeza", keyStore.getCertificate("jaldeza"))
            trustStore.outputStream().use { store(it, storePassword.toCharArray()) }
        }
        return keyStore
    }

    private fun HttpsServer.route(path: String, handler: (HttpExchange) -> Unit) {
        createContext(path) { exchange ->
            exchange.use {
                runCatching { handler(it) }.onFailure { error ->
                    reply(it, 400, JSONObject().put("message", "Requête illisible : ${error.message}"))
                }
            }
        }
    }

    /** The device whose id and bearer token the request carries, as the server registered them. */
    private fun device(exchange: HttpExchange): Device? {
        val id = exchange.requestHeaders.getFirst("X-Device-Id")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return devices.firstOrNull { it.deviceId == id && it.token == token }
    }

    private fun authorised(exchange: HttpExchange, method: String, handle: (Device) -> Unit) {
        val device = device(exchange)
        when {
            exchange.requestMethod != method -> reply(exchange, 405, JSONObject().put("message", "Méthode non acceptée."))
            device == null -> reply(exchange, 401, JSONObject().put("message", "Appareil inconnu ou jeton invalide."))
            else -> handle(device)
        }
    }

    private fun supportContext(exchange: HttpExchange) = authorised(exchange, "GET") { device ->
        reply(exchange, 200, JSONObject().put("scope", device.companyId).put("company", device.companyName))
    }

    /** Files a report once per request id; a repeat of the same request gets the same ticket back. */
    private fun supportReport(exchange: HttpExchange) = authorised(exchange, "POST") { device ->
        val payload = body(exchange)
        val requestId = payload.optString("requestId")
        when {
            requestId.isBlank() -> reply(exchange, 400, JSONObject().put("message", "Référence de demande absente."))
            payload.optString("scope") != device.companyId ->
                reply(exchange, 403, JSONObject().put("message", "Établissement différent de celui de l’appareil."))
            !payload.optBoolean("consent") -> reply(exchange, 400, JSONObject().put("message", "Consentement absent."))
            else -> {
                val ticket = "AND-$requestId"
                synchronized(reports) {
                    if (reports.none { it.optString("requestId") == requestId && it.optString("deviceId") == device.deviceId }) {
                        reports += JSONObject(payload.toString()).put("deviceId", device.deviceId).put("ticket", ticket)
                    }
                }
                reply(exchange, 200, JSONObject().put("requestId", requestId).put("ticket", ticket))
            }
        }
    }

    /** As the licence server it stands in for, every code is refused. */
    private fun activate(exchange: HttpExchange) {
        activationAttempts += body(exchange)
        reply(exchange, 403, JSONObject().put("message", "Activation refusée par le serveur de licences : code non reconnu pour cette tablette."))
    }

    private fun heartbeat(exchange: HttpExchange) = authorised(exchange, "POST") { device ->
        heartbeats += body(exchange).put("deviceId", device.deviceId)
        reply(exchange, 200, JSONObject().put("ok", true))
    }

    private fun upload(exchange: HttpExchange) = authorised(exchange, "POST") { device ->
        val payload = body(exchange)
        val bytes = Base64.getDecoder().decode(payload.getString("pdf"))
        if (!bytes.copyOfRange(0, minOf(5, bytes.size)).contentEquals("%PDF-".toByteArray())) {
            reply(exchange, 422, JSONObject().put("message", "le fichier reçu n'est pas un PDF"))
            return@authorised
        }
        val id = "DOC-${uploadCount.incrementAndGet()}"
        val pdf = File(File(dir, "uploads").apply { mkdirs() }, "$id.pdf").apply { writeBytes(bytes) }
        uploads += Upload(
            id, device.deviceId, payload.optString("kind"), payload.optString("missionTrackingId"),
            payload.optString("fileName"), payload.optJSONObject("metadata"), pdf,
        )
        reply(exchange, 200, JSONObject().put("id", id).put("bytes", bytes.size))
    }

    /** The offer names the package address under this server; the package itself is served below it. */
    private fun appUpdate(exchange: HttpExchange) {
        val offered = update
        when {
            offered == null -> reply(exchange, 200, JSONObject())
            exchange.requestURI.path == "$updatePath/file" -> {
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, offered.file.length())
                offered.file.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            else -> reply(
                exchange,
                200,
                JSONObject()
                    .put("versionCode", offered.versionCode)
                    .put("versionName", offered.versionName)
                    .put("url", "$url$updatePath/file"),
            )
        }
    }

    private fun body(exchange: HttpExchange): JSONObject =
        JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /**
         * Arguments: `port=8443`, any number of `device=ID,TOKEN,COMPANY_ID,COMPANY NAME`, and
         * `update=VERSION_CODE,VERSION_NAME,FILE`. Prints the settings a client run needs.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val values = args.map { it.substringBefore('=') to it.substringAfter('=') }
            val devices = values.filter { it.first == "device" }.map {
                val (id, token, companyId, company) = it.second.split(',', limit = 4)
                Device(id, token, companyId, company)
            }
            val update = values.firstOrNull { it.first == "update" }?.second?.split(',', limit = 3)
                ?.let { (code, name, file) -> OfferedUpdate(code.toInt(), name, File(file)) }
            val port = values.firstOrNull { it.first == "port" }?.second?.toInt() ?: 8443
            val standIn = JaldezaServerStandIn(devices, update, port).start()
            Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
            println("JaldeZa server stand-in on ${standIn.url}, uploads in ${standIn.dir}/uploads (Ctrl-C stops it)")
            println(
                "Client settings: -D$SERVER_URL_PROPERTY=${standIn.url} -Djavax.net.ssl.trustStore=${standIn.trustStore} " +
                    "-Djavax.net.ssl.trustStorePassword=${standIn.storePassword} -Djavax.net.ssl.trustStoreType=PKCS12",
            )
            Thread.currentThread().join()
        }
    }
}
