/*
 * Drives the photos screen hosted as the router hosts it, with each form change sent through
 * UpdateBilanFromForm into the local draft. The tests cover full-screen ECG viewing, rotation and
 * one-page PDF sharing, the ECG receiver password dialog, and the ECG device fields. Before each
 * test, FileProvider roots are forgotten and the window recomposer is replaced by one that keeps
 * infinite operations suspended; after each test, the ECG receiver service is stopped. Photos are
 * seeded as encrypted files, and menu entries are searched across every window root.
 */
package fr.jaldeza.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.awaitCancellation
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SheetPhotoEcgTest {
    @Before
    fun freshFileProviderRoots() = forgetFileProviderRoots()

    // An open menu polls its place on screen in an endless frame loop, which never lets the looper go idle
    // here; as Compose's own test harness does, such endless operations are left suspended.
    @OptIn(InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Before
    fun suspendEndlessAnimations() = WindowRecomposerPolicy.setFactory { view ->
        view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            // awaitCancellation suspends until the scope is cancelled, so the block of an infinite
            // operation never runs and the looper can reach idle.
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        })
    }

    /**
     * Stopped after each test, so a receiver started by the password flow does not outlive the
     * test that started it.
     */
    @After
    fun stopReceiver() = EcgSftpReceiverService.stop(RuntimeEnvironment.getApplication())

    /** The photos screen as the router shows it ("photos"): each change goes through updateBilan into the draft. */
    private fun openPhotos(bilan: BilanData): ScreenTestHost {
        val host = ScreenTestHost(bilan, "photos")
        // Captured once and shared. The form, append and ECG commit actions receive it as a value,
        // while the review, withdraw and rotate actions receive it through the active state.
        val generation = draftWriteFence.capture()
        val active = mutableStateOf(generation)
        val context = host.activity
        return host.show {
            PhotosScreen(
                context = context,
                bilan = host.bilan.value,
                onBilanChange = UpdateBilanFromForm(generation, host.bilan, host.service, host.prefs, context),
                onBack = {},
                onNext = {},
                onAppendPhoto = AppendCapturedPhotoToBilan(generation, context, host.bilan),
                onCommitEcgPages = CommitEcgPagesAction(generation, context, host.bilan),
                onSaveEcgReview = SaveEcgReviewToBilan(context, host.bilan, active),
                onRemoveEcgReview = WithdrawEcgReviewFromBilan(context, host.bilan, active),
                onRotatePhoto = RotatePhotoInBilan(context, host.bilan, active),
            )
        }
    }

    private fun sealedPhoto(name: String): String {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "jaldeza_photos/$name.jpg.amb")
        val image = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The 80 x 40 red image is compressed to JPEG and written through writeEncryptedBytes, so
        // the screen gets the same kind of encrypted file that a capture leaves. The width and
        // height are what the PDF page check below relies on.
        writeEncryptedBytes(context, ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), file)
        return file.absolutePath
    }

    /** Menus open in popup windows of their own, outside the activity and its dialogs. */
    private fun clickMenuEntry(label: String) {
        // Idled first, so the popup opened by the previous click has been composed before the
        // search.
        idle()
        fun roots(view: View): List<ViewRootForTest> = listOfNotNull(view as? ViewRootForTest) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } }.orEmpty())
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        fun SemanticsNode.shows(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.shows() }
        // Searches every window view registered with WindowManagerGlobal, not only the activity.
        // Among the clickable nodes whose subtree shows the label, the last one in window and tree
        // order is taken.
        val entry = WindowManagerGlobal.getInstance().windowViews.flatMap(::roots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
            .last { SemanticsActions.OnClick in it.config && label in it.shows() }
        entry.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun ecgPageShownFullscreenIsTurnedThenSharedAsAOnePagePdf() {
        val page = PhotoItem("ECG", sealedPhoto("ecg"), "14/03/2026 09:05")
        val host = openPhotos(BilanData(missionTrackingId = "M-VUE", nom = "ROUX", prenom = "Marc", photos = listOf(page)))
        val ui = host.activity

        ui.click("Voir en plein écran")
        ui.click("Menu")
        clickMenuEntry("Pivoter à droite")
        // One turn to the right gives 90 degrees. This is checked both in the state and in the
        // draft saved on disk.
        assertEquals(90, host.bilan.value.photos.single().rotationDegrees)
        assertEquals(90, host.draft()!!.photos.single().rotationDegrees)

        ui.click("Menu")
        clickMenuEntry("Partager / imprimer l'ECG")
        var chooser: Intent? = null
        repeat(100) {
            if (chooser == null) {
                Thread.sleep(100)
                idle()
                // Read from the application's shadow, not the activity's, while polling up to
                // about ten seconds.
                chooser = shadowOf(ui.application).nextStartedActivity
            }
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The PDF is found under the cache's ecg_share folder by the last segment of the stream
        // URI.
        val pdf = File(ui.cacheDir, "ecg_share/${uri.lastPathSegment}")
        // The page as turned on screen: the 80 x 40 photo is printed upright, 40 wide and 80 high.
        val box = Loader.loadPDF(pdf).use { it.pages.single().mediaBox }
        assertEquals(40f to 80f, box.width to box.height)
    }

    @Test
    fun receiverPasswordIsRefusedWhenEmptyOrSpacedThenSavedAndItsSettingsShown() {
        val host = openPhotos(BilanData(missionTrackingId = "M-FTP", nom = "PETIT", prenom = "Anne"))
        val ui = host.activity
        ui.click("Préparer l'import ECG")
        assertTrue(ui.hasText("Mot de passe FTP du PC-ECG500"))
        ui.click("Enregistrer et démarrer")
        // An empty password is refused with a toast that states the rule: 6 to 64 characters and
        // no space.
        assertEquals("Choisis un mot de passe de 6 à 64 caractères, sans espace.", ShadowToast.getTextOfLatestToast())
        ui.type("Mot de passe", "ambu 2121")
        ui.click("Enregistrer et démarrer")
        assertTrue(ui.hasText("Mot de passe FTP du PC-ECG500"))
        // A password with a space is refused as well. The dialog stays open and the stored
        // password is still the empty string.
        assertEquals("", loadEcgFtpPassword(ui))

        ui.type("Mot de passe", "ambu2121")
        ui.click("Enregistrer et démarrer")
        // Once a valid password is entered it is stored, the dialog closes, and the export
        // settings stay shown until OK dismisses them.
        assertEquals("ambu2121", loadEcgFtpPassword(ui))
        assertFalse(ui.hasText("Mot de passe FTP du PC-ECG500"))
        assertTrue(ui.hasText("Sur le PC-ECG500 : Export → FTP → PDF, avec :"))
        ui.click("OK")
        assertFalse(ui.hasText("Sur le PC-ECG500 : Export → FTP → PDF, avec :"))
        assertTrue(ui.hasText("Réception active pour ce bilan"))
        // The reception code on screen must equal the ecgReceptionId stored in the draft.
        assertTrue(ui.hasText("Code du bilan : ${host.draft()!!.ecgReceptionId}"))
    }

    @Test
    fun ecgDeviceFieldsAreSavedIntoTheBilan() {
        val host = openPhotos(BilanData(missionTrackingId = "M-APP", nom = "BLANC", prenom = "Eva"))
        val ui = host.activity
        ui.type("Fabricant de l'appareil ECG", "Contec")
        ui.type("Modèle de l'appareil ECG", "PC-ECG500")
        ui.type("Numéro de série de l'appareil ECG", "SN-0042")
        val draft = host.draft()!!
        // No save action is taken, so all three fields must reach the draft as they are typed.
        assertEquals(listOf("Contec", "PC-ECG500", "SN-0042"), listOf(draft.ecgAppareilFabricant, draft.ecgAppareilModele, draft.ecgAppareilNumeroSerie))
    }
}
