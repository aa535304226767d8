package fr.jaldeza.app

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClosingPdfTest {
    @Test
    fun theBilanPdfHoldsTheRecordedBilanAndItsSignature() {
        val context = RuntimeEnvironment.getApplication()
        val bilan = BilanData(
            nom = "Durand", prenom = "Paul", motif = "Douleur thoracique", fc = "112",
            destination = "CHU Nord", pleEvenement = "Douleur apparue au repos. ".repeat(40),
        ).withSignature(listOf(listOf(0.1f to 0.5f, 0.9f to 0.4f)))

        val text = Loader.loadPDF(writeBilanPdf(context, bilan)!!).use { PDFTextStripper().getText(it) }

        listOf("BILAN DE PRISE EN CHARGE", "DURAND Paul", "Motif : Douleur thoracique", "FC : 112",
            "Destination : CHU Nord", "SIGNATURE", "signé le").forEach {
            assertTrue("« $it » absent du PDF :\n$text", it in text)
        }
    }
}
