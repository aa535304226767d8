/*
 * Tests the photo screen's camera path under Robolectric. A bilan held in state is shown on the
 * photos screen, and the output URI of the capture intent is turned into a cache file that the
 * test fills with a JPEG before returning RESULT_OK. The test then checks the bilan's single
 * photo, its stored file, the on-screen text and the local draft, and finally edits the photo's
 * date through its field.
 */
package fr.jaldeza.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoCaptureTest {
    @Test
    fun cameraPhotoIsSealedListedAndItsDateChanged() {
        val bilan = mutableStateOf(BilanData(missionTrackingId = "M-PHOTO", nom = "MARTIN", prenom = "Léa"))
        val (activity, ui) = openPhotosScreen(bilan)
        // Granted before the click, so the next activity started for a result is the capture
        // intent itself and not a permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

        ui.click("📷 PRENDRE UNE PHOTO")
        // The camera app writes its JPEG where the content URI it was given points.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content", output.scheme)
        // The last segment of the content URI names the file under the cache's camera_capture
        // folder, so the test can write the shot there directly.
        val shot = File(activity.cacheDir, "camera_capture/${output.lastPathSegment}")
        val jpeg = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        shot.outputStream().use { jpeg.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The test supplies the image only through the output file, so an empty result Intent must
        // be enough for the screen to pick it up.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        ui.idle()

        val photo = bilan.value.photos.single()
        assertEquals("Autre", photo.category)
        val stored = File(photo.path).readBytes()
        // The first four bytes must read AMB1, which shows that the stored copy is not the plain
        // JPEG written above.
        assertEquals("AMB1", String(stored, 0, 4))
        assertFalse("la photo en clair est effacée", shot.exists())
        assertTrue(ui.texts().contains("Autre"))
        // The draft read back from disk must hold the same single photo, so the capture was saved
        // and not only kept in state.
        assertEquals(listOf(photo), loadLocalDraft(activity)?.photos)

        // Typing into this field must rewrite the dateTime of that same photo in the bilan state.
        ui.type("Date et heure", "14/03/2026 09:15")
        assertEquals("14/03/2026 09:15", bilan.value.photos.single().dateTime)
    }
}
