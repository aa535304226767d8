/*
 * Covers ECG reports received over the app's FTP receiver. After the password is saved, "Préparer
 * l'import ECG" starts reception for the bilan. A client then uploads a one-page PDF, and "RELEVER
 * LES ECG" imports it as a photo whose original hash matches the uploaded bytes; the received copy
 * is then cleared. The second test drives MainActivity end to end to check that the receiver stays
 * shown as active when the photos screen is reopened, and that "Fermer" stops it.
 */
package fr.jaldeza.app

import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import java.net.Socket
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EcgReceivedImportTest {
    @After
    fun stopReceiver() = EcgSftpReceiverService.stop(RuntimeEnvironment.getApplication())

    @Test
    fun pdfUploadedByFtpWithTheSavedPasswordIsImportedByReleverLesEcg() {
        val bilan = mutableStateOf(BilanData(missionTrackingId = "M-FTP", nom = "PETIT", prenom = "Anne"))
        assertTrue(saveEcgFtpPassword(RuntimeEnvironment.getApplication(), "ambu2121"))
        val (activity, ui) = openPhotosScreen(bilan)

        ui.click("Préparer l'import ECG")
        val receptionId = bilan.value.ecgReceptionId
        assertTrue(receptionId.isNotBlank())
        val client = FTPClient()
        // Connection attempts repeat until the receiver listens, since it starts after the click.
        ui.waitUntil(20) { runCatching { client.connect("127.0.0.1", 2121) }.isSuccess }
        // A wrong password must fail login; this client is dropped and upload() opens its own.
        assertFalse("mauvais mot de passe refusé", client.login("jaldeza", "mauvais1"))
        client.disconnect()
        val report = upload("ambu2121")
        ui.waitUntil(10) { receivedEcgReports(activity, receptionId).size == 1 }

        ui.click("RELEVER LES ECG")
        ui.waitUntil { bilan.value.photos.isNotEmpty() }
        val page = bilan.value.photos.single()
        assertEquals("ECG PC-ECG500", page.category)
        // The stored original's hash equals nativeEcgSha256 of the uploaded bytes, so the import
        // kept them unchanged.
        assertEquals(nativeEcgSha256(report), page.ecgOriginalPdf?.sha256)
        // The receipt goes once its original is in the bilan.
        ui.waitUntil(10) { receivedEcgReports(activity, receptionId).isEmpty() }
    }

    @Test
    fun theReceiverStillRunningIsShownWhenPhotosIsOpenedAgainAndItsReportImported() {
        // The server is started for this JVM, and the finally block stops it even when an
        // assertion fails.
        val server = JaldezaServerStandIn().start().also { it.useFromThisJvm() }
        try {
            val context = RuntimeEnvironment.getApplication()
            // A local draft is saved before the activity starts, so "REPRENDRE LE BILAN" has a
            // bilan to resume.
            saveLocalDraft(context, BilanData(missionTrackingId = "M-FTP2"), draftWriteFence.capture())
            assertTrue(saveEcgFtpPassword(context, "Ambu-2121"))
            val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val wait = PhotosTestUi(app)
            app.click("REPRENDRE LE BILAN")
            app.click("PLUS TARD")
            app.click("Photos et ECG")
            app.click("Préparer l'import ECG")
            // A bare socket open only probes whether the receiver is listening.
            wait.waitUntil(20) { runCatching { Socket("127.0.0.1", 2121).close() }.isSuccess }
            // Leaving and reopening the photos screen through the menu checks that the running
            // receiver is detected again.
            app.click("☰ Menu")
            app.click("Photos et ECG")
            assertTrue(app.hasText("Réception active pour ce bilan"))

            val report = upload("Ambu-2121")
            // The test holds no bilan state here, so it reads the activity's saved draft each
            // time.
            wait.waitUntil(10) { receivedEcgReports(app, loadLocalDraft(app)!!.ecgReceptionId).size == 1 }
            app.click("RELEVER LES ECG")
            wait.waitUntil { loadLocalDraft(app)!!.photos.isNotEmpty() }
            assertEquals(nativeEcgSha256(report), loadLocalDraft(app)!!.photos.single().ecgOriginalPdf?.sha256)
            app.click("Fermer")
            // After "Fermer", a connection fails, which shows the receiver was stopped.
            assertFalse(runCatching { Socket("127.0.0.1", 2121).close() }.isSuccess)
        } finally {
            server.stop()
        }
    }

    /** A one-page PDF stored on the receiver as the PC-ECG500 stores its report; returns its bytes. */
    private fun upload(password: String): ByteArray {
        val report = PDDocument().use { document ->
            document.addPage(PDPage())
            ByteArrayOutputStream().also(document::save).toByteArray()
        }
        val client = FTPClient()
        client.connect("127.0.0.1", 2121)
        assertTrue(client.login("jaldeza", password))
        client.enterLocalPassiveMode()
        client.setFileType(FTP.BINARY_FILE_TYPE)
        assertTrue(client.storeFile("ECG_0001.pdf", report.inputStream()))
        client.logout()
        client.disconnect()
        return report
    }
}
