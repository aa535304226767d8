/*
 * Runs MainActivity against a local server and checks the update download, the refused activation,
 * the support report refusal and the diagnostic links. start() starts the server, points the app
 * at it, builds the activity and dismisses the first prompt with PLUS TARD, so each test begins
 * past that prompt. The server is kept in a field so that @After can stop it even when a test
 * fails.
 */
package fr.jaldeza.app

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * What the shell asks of the JaldeZa server (its stand-in here): the update offer, the tablet activation (always
 * refused, so the tablet stays not activated), and the support and diagnostic screens that depend on it.
 */
@RunWith(RobolectricTestRunner::class)
class ShellServerTest {
    private var server: JaldezaServerStandIn? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun start(standIn: JaldezaServerStandIn = JaldezaServerStandIn()): Activity {
        // Pointed to before the activity is built, so the app's first requests reach this server.
        server = standIn.start().also { it.useFromThisJvm() }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            it.waitFor("PLUS TARD")
            it.click("PLUS TARD")
        }
    }



    @Test
    fun anOfferedUpdateIsDownloadedAndHandedToTheInstaller() {
        val apk = File.createTempFile("jaldeza-next", ".apk").apply { writeText("package 2.0.0") }
        // The offered version code is one above the build's, and the screen must present it as a
        // new version.
        val ui = start(JaldezaServerStandIn(update = JaldezaServerStandIn.OfferedUpdate(BuildConfig.VERSION_CODE + 1, "2.0.0", apk)))
        ui.waitFor("Nouvelle version disponible : 2.0.0")
        ui.click("METTRE À JOUR")
        // Peeks rather than pops while waiting, so the install intent is still queued for
        // nextStartedActivity below. The wait is at most about ten seconds of real time.
        repeat(100) { if (shadowOf(ui.application).peekNextStartedActivity() == null) { Thread.sleep(100); idle() } }
        val install = shadowOf(ui.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded file is named after the offered version code under the cache's updates
        // folder, and its content is the served file's text.
        assertEquals("package 2.0.0", File(ui.cacheDir, "updates/jaldeza-${BuildConfig.VERSION_CODE + 1}.apk").readText())
    }

    @Test
    fun theRefusedActivationIsShownAndTheTabletStaysNotActivated() {
        val ui = start()
        ui.click("TABLETTE")
        // A code shorter than eight digits is not sent.
        ui.type("Code d'activation", "1234")
        assertFalse(ui.enabled("VALIDER"))
        // Only digits count, eight at most.
        ui.type("Code d'activation", "12-34 567 890")
        // From the typed input, the digits are 1234567890, and the cut at eight leaves 12345678.
        assertTrue(ui.hasText("12345678"))
        ui.click("VALIDER")
        ui.waitFor("Activation refusée par le serveur de licences : code non reconnu pour cette tablette.")
        // The server must have received exactly one attempt, carrying the cleaned code.
        assertEquals("12345678", server!!.activationAttempts.single().getString("code"))
        ui.click("ANNULER")
        // After the refusal, no tablet credentials are stored.
        assertNull(tabletCredentials(ui))
        assertTrue(ui.hasText("Tablette non activée : aucun envoi au serveur n'est possible."))
        // Without the server's rights, the scores stay out of XABCDE.
        ui.click("☰ Menu")
        ui.click("XABCDE")
        assertFalse(ui.hasText("6 — obéit"))
    }

    @Test
    fun aSupportReportIsRefusedWhileTheTabletIsNotActivated() {
        val ui = start()
        ui.click("AUTRES MODULES")
        ui.click("Assistance")
        // Nothing is kept without the observed result.
        assertFalse(ui.enabled("ENREGISTRER LE BROUILLON"))
        ui.type("Résultat observé", "L'export PDF reste bloqué")
        ui.click("ENREGISTRER LE BROUILLON")
        assertTrue(ui.hasText("Tablette non activée : l'assistance ne peut pas recevoir de signalement."))
        assertTrue(ui.hasText("Aucun signalement."))
        // The refusal happens before anything is sent, so the server has no report.
        assertTrue(server!!.reports.isEmpty())
        ui.click("ARCHIVES DE L'ASSISTANCE")
        // The archives button starts an intent whose data is the server's URL.
        assertEquals(server!!.url, shadowOf(ui.application).nextStartedActivity.dataString)
    }

    @Test
    fun diagnosticChecksLeadToSettingsActivationAndQuality() {
        val ui = start()
        ui.click("AUTRES MODULES")
        ui.click("Diagnostic technique")
        // The activation check leads to the activation screen. ANNULER comes back to the checks
        // before the network entry is opened.
        ui.click("⚠ Activation : Tablette non activée : aucun envoi au serveur.")
        ui.click("Activer la tablette")
        assertTrue(ui.hasText("ACTIVATION DE LA TABLETTE"))
        ui.click("ANNULER")
        ui.click("Réseau")
        ui.click("Ouvrir les réglages réseau")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(ui.application).nextStartedActivity.action)
        ui.click("Bilan en cours")
        ui.click("Ouvrir le tableau qualité")
        assertTrue(ui.hasText("QUALITÉ"))
    }
}
