package fr.jaldeza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import org.apache.ftpserver.ConnectionConfigFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpReply
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import java.io.File

internal const val ECG_FTP_PORT = 2121
internal const val ECG_FTP_USER = "jaldeza"

/**
 * Receives the PDF reports of the PC-ECG500 on the ambulance Wi-Fi. Plain FTP despite the class
 * name: the device only exports by FTP, and the screen shows no host key to check.
 *
 * The server is bound inside [start] so that its caller learns at once whether port 2121 opened;
 * the service itself keeps the app in the foreground while reports may still arrive.
 */
class EcgSftpReceiverService : Service() {
    // The server this instance was started for: a late onDestroy must not close a newer one.
    private var served: FtpServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Réception ECG", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Réception ECG active")
            .setContentText("PC-ECG500 : FTP sur le port $ECG_FTP_PORT, utilisateur $ECG_FTP_USER")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        served = synchronized(lock) { server }
        // Without a server (restarted by the system, or stopped meanwhile) there is nothing to keep.
        if (served == null) stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        synchronized(lock) {
            if (served != null && served === server) stopServer()
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "EcgReceiver"
        private const val CHANNEL_ID = "ecg_receiver"
        private const val NOTIFICATION_ID = 2121
        private val lock = Any()
        private var server: FtpServer? = null
        // The bilan reception the server files into: a screen shown again asks for it.
        private var receivingFor = ""

        /** Whether the receiver is open for this bilan's [receptionId]. */
        fun isReceiving(receptionId: String): Boolean = synchronized(lock) { server != null && receivingFor == receptionId }

        /**
         * Opens the receiver for one bilan with the saved password, replacing any earlier one, and
         * returns whether it listens. It binds a socket, so callers run it off the main thread.
         */
        fun start(context: Context, receptionId: String): Boolean {
            val app = context.applicationContext
            val password = loadEcgFtpPassword(app)
            if (password.isEmpty() || receptionId.isBlank()) return false
            return try {
                synchronized(lock) {
                    stopServer()
                    // Kept before it binds, so that a failed bind is stopped below like any other.
                    server = ecgFtpServer(ecgReceptionDirectory(app, receptionId), password)
                    receivingFor = receptionId
                    server?.start()
                }
                app.startForegroundService(Intent(app, EcgSftpReceiverService::class.java))
                true
            } catch (e: Exception) {
                // Port taken, no network, or the app in the background: the caller shows the failure.
                Log.w(TAG, "ECG receiver did not start", e)
                synchronized(lock) { stopServer() }
                false
            }
        }

        fun stop(context: Context) {
            synchronized(lock) { stopServer() }
            context.stopService(Intent(context, EcgSftpReceiverService::class.java))
        }

        private fun stopServer() {
            val running = server ?: return
            server = null
            // A server that never finished binding may fail to stop; it is dropped all the same.
            runCatching { running.stop() }
        }
    }
}

/**
 * Uploads are written under [ECG_UPLOAD_STAGING] and moved into the reception folder only once the
 * transfer completed, so "RELEVER LES ECG" never reads a PDF that is still arriving.
 */
private fun ecgFtpServer(receptionDirectory: File, ftpPassword: String): FtpServer {
    val staging = File(receptionDirectory, ECG_UPLOAD_STAGING)
    check(staging.isDirectory || staging.mkdirs())
    val users = PropertiesUserManagerFactory().createUserManager()
    users.save(BaseUser().apply {
        name = ECG_FTP_USER
        password = ftpPassword
        homeDirectory = staging.absolutePath
        authorities = listOf(WritePermission())
    })
    val factory = FtpServerFactory()
    factory.userManager = users
    factory.connectionConfig = ConnectionConfigFactory().apply { isAnonymousLoginEnabled = false }.createConnectionConfig()
    factory.addListener("default", ListenerFactory().apply { port = ECG_FTP_PORT }.createListener())
    // Mutable: the server clears this map when it stops.
    factory.ftplets = mutableMapOf("reception" to CompletedEcgUpload(receptionDirectory))
    return factory.createServer()
}

private class CompletedEcgUpload(private val receptionDirectory: File) : DefaultFtplet() {
    override fun afterCommand(session: FtpSession, request: FtpRequest, reply: FtpReply): FtpletResult? {
        // 226 is the only reply of a STOR whose bytes all arrived.
        if (request.command.equals("STOR", ignoreCase = true) && reply.code == 226) {
            val uploaded = session.fileSystemView.getFile(request.argument).physicalFile as? File
            if (uploaded != null && uploaded.isFile) {
                // The PC-ECG500 may reuse one file name for every report: keep both.
                var target = File(receptionDirectory, uploaded.name)
                if (target.exists()) target = File(receptionDirectory, "${System.currentTimeMillis()}-${uploaded.name}")
                if (!uploaded.renameTo(target)) Log.w("EcgReceiver", "Received ECG kept in staging: ${uploaded.name}")
            }
        }
        return super.afterCommand(session, request, reply)
    }
}
