/*
 * Two ECG document flows on the photos screen. The first reads printed measurements from an
 * encrypted page image and shows them as editable values. The user must tick three confirmations
 * before the reviewed transcription is saved to the bilan, and withdrawing it later leaves the
 * photo in place. The second checks an HL7 aECG XML file returned by the picker as a content URI
 * and displays its sampling summary and per-lead ranges. Both fixtures are built in the test: a
 * rendered text bitmap and an inline XML document.
 */
package fr.jaldeza.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class EcgReadingTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printedValuesOfAnEcgPageAreReadReviewedSavedAndWithdrawn() {
        val context = RuntimeEnvironment.getApplication()
        val page = File(context.filesDir, "jaldeza_photos/ecg-page.jpg.amb")
        // The image is stored through writeEncryptedBytes, and its path becomes the ECG PhotoItem
        // below.
        writeEncryptedBytes(context, printedEcgPage("FC : 72 bpm", "PR : 160 ms", "QRS : 92 ms"), page)
        val bilan = mutableStateOf(BilanData(
            missionTrackingId = "M-OCR", nom = "ROUX", prenom = "Marc",
            photos = listOf(PhotoItem("ECG", page.absolutePath, "14/03/2026 10:00")),
        ))
        val (_, ui) = openPhotosScreen(bilan)

        ui.click("PRÉLECTURE ECG — MESURES IMPRIMÉES")
        ui.click("LIRE LES MESURES IMPRIMÉES DE CETTE PAGE")
        ui.waitUntil { "AJOUTER LA TRANSCRIPTION RELUE AU BILAN" in ui.texts() }
        // The current field values are the failure message, so a failed read shows what was
        // recognized.
        assertTrue(ui.fieldValues().toString(), ui.fieldValues().containsAll(listOf("72", "160", "92")))

        // One value is ticked; single() below shows that exactly one field, the rate of 72, is
        // saved.
        ui.tick("Valeur comparée à la page affichée")
        ui.tick("J'ai vérifié le patient et la date de cet ECG pour ce bilan.")
        ui.tick("J'ai comparé les éléments cochés au document. Cette étape valide leur transcription.")
        ui.click("AJOUTER LA TRANSCRIPTION RELUE AU BILAN")
        ui.waitUntil { ecgDocumentReviews(bilan.value).isNotEmpty() }
        val saved = ecgDocumentReviews(bilan.value).single().values.single()
        assertEquals(EcgPrintedField.RATE to "72", saved.field to saved.value)

        ui.click("RETIRER LA TRANSCRIPTION RELUE DE CE BILAN")
        // Withdrawing removes the review only; the page photo count stays at one.
        assertTrue(ecgDocumentReviews(bilan.value).isEmpty())
        assertEquals(1, bilan.value.photos.size)
    }

    @Test
    fun aecgXmlFileIsCheckedAndItsLeadsShown() {
        val bilan = mutableStateOf(BilanData(missionTrackingId = "M-XML", nom = "BLANC", prenom = "Eva"))
        val (activity, ui) = openPhotosScreen(bilan)
        // The picker returns content:// only; the app's FileProvider serves the test file.
        val xml = File(activity.cacheDir, "ecg_share/rythme.xml").apply { parentFile!!.mkdirs(); writeText(aecg()) }

        ui.click("Vérifier un signal numérique · XML aECG")
        val pick = shadowOf(activity).nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, xml)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The check runs before this heading appears, so waiting on it avoids reading a partial
        // result.
        ui.waitUntil { "Contrôle technique du fichier sélectionné" in ui.texts() }

        // Worked values: a 2 ms increment gives 500 Hz; each lead has 4 digits; 3 intervals × 2 ms
        // = 0.006 s.
        assertTrue(ui.texts().toString(), "500 Hz · 4 échantillons par dérivation · 0,006 s entre premier et dernier points." in ui.texts())
        assertTrue("I · 0 à 1 mV" in ui.texts())
        assertTrue("II · signal constant" in ui.texts())
    }

    private fun printedEcgPage(vararg lines: String): ByteArray {
        // The height grows by 90 px per line; baselines sit at 120 + 90 × index with 56 px text.
        // The bitmap is written as lossless PNG.
        val bitmap = Bitmap.createBitmap(1400, 140 + lines.size * 90, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
        lines.forEachIndexed { index, line -> canvas.drawText(line, 80f, 120f + index * 90f, paint) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun aecg() = """
        <AnnotatedECG xmlns="urn:hl7-org:v3" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
          <component><series>
            <code code="RHYTHM" codeSystem="2.16.840.1.113883.5.4"/>
            <component><sequenceSet>
              <component><sequence>
                <code code="TIME_RELATIVE" codeSystem="2.16.840.1.113883.5.4"/>
                <value xsi:type="GLIST_PQ"><head value="0" unit="s"/><increment value="2" unit="ms"/></value>
              </sequence></component>
              <component><sequence>
                <code code="MDC_ECG_LEAD_I" codeSystem="2.16.840.1.113883.6.24"/>
                <value xsi:type="SLIST_PQ"><origin value="0" unit="uV"/><scale value="5" unit="uV"/><digits>0 200 20 40</digits></value>
              </sequence></component>
              <component><sequence>
                <code code="MDC_ECG_LEAD_II" codeSystem="2.16.840.1.113883.6.24"/>
                <value xsi:type="SLIST_PQ"><origin value="0" unit="uV"/><scale value="5" unit="uV"/><digits>10 10 10 10</digits></value>
              </sequence></component>
            </sequenceSet></component>
          </series></component>
        </AnnotatedECG>
    """.trimIndent()
}
