package fr.jaldeza.app

import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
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
        ui.waitUntil(20) { runCatching { client.connect("127.0.0.1", 2121) }.isSuccess }
        assertFalse("mauvais mot de passe refusé", client.login("jaldeza", "mauvais1"))
        client.disconnect()
        client.connect("127.0.0.1", 2121)
        assertTrue(client.login("jaldeza", "ambu2121"))
        client.enterLocalPassiveMode()
        client.setFileType(FTP.BINARY_FILE_TYPE)
        val report = PDDocument().use { document ->
            document.addPage(PDPage())
            ByteArrayOutputStream().also(document::save).toByteArray()
        }
        assertTrue(client.storeFile("ECG_0001.pdf", report.inputStream()))
        client.logout()
        client.disconnect()
        ui.waitUntil(10) { receivedEcgReports(activity, receptionId).size == 1 }

        ui.click("RELEVER LES ECG")
        ui.waitUntil { bilan.value.photos.isNotEmpty() }
        val page = bilan.value.photos.single()
        assertEquals("ECG PC-ECG500", page.category)
        assertEquals(nativeEcgSha256(report), page.ecgOriginalPdf?.sha256)
        // The receipt goes once its original is in the bilan.
        ui.waitUntil(10) { receivedEcgReports(activity, receptionId).isEmpty() }
    }
}
