/*
 * Drives MainActivity under Robolectric through its Compose UI by clicking and typing on visible
 * labels, then checks both the screen and what was stored: active service, local draft, bilan
 * history and theme config. Each test gets its own HTTPS server, started before and stopped after.
 * Calling start() a second time builds a new activity over the same app storage, which is how a
 * restart is modelled. The earlier activity stays usable after that, so a test may keep typing on
 * it.
 */
package fr.jaldeza.app

import android.app.Activity
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.net.NetworkCapabilities
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The shell as MainActivity starts it: home, top bar, service prompt, navigation and the draft kept across a restart. */
@RunWith(RobolectricTestRunner::class)
class ShellStartTest {
    // The start asks the server for an update: the stand-in answers on this machine.
    private val server = JaldezaServerStandIn()

    /**
     * start() must run before useFromThisJvm(). The latter reads the trust store and port that
     * start creates, then points this JVM's default TLS context and server URL property at them.
     */
    @Before
    fun startServer() {
        server.start().useFromThisJvm()
    }

    /**
     * JUnit makes a new instance per test, so each test has its own server; stop() also deletes
     * its temporary directory.
     */
    @After
    fun stopServer() {
        server.stop()
    }


    /**
     * setup() takes the activity through create, start and resume; idle() then runs before the
     * activity is returned, so callers can look up text straight away.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun startShowsHomeUnderTheTopBarAndTheServicePromptLeadsToAStartedService() {
        val ui = start()
        // No service has been started in this test, so home shows the prompt.
        assertTrue(ui.hasText("AUCUN SERVICE ACTIF"))
        ui.click("CONFIGURER LE SERVICE")
        assertFalse(ui.hasText("AUCUN SERVICE ACTIF"))
        ui.type("Nom équipier 1", "MARTIN")
        ui.click("DÉMARRER LE SERVICE")
        assertTrue(ui.hasText("Service démarré."))
        // The menu lists the crew name typed above alongside its sections.
        ui.click("☰ Menu")
        assertTrue(ui.texts().containsAll(listOf("BILAN EN COURS", "Patient", "Export et envoi", "AUTRES MODULES", "MARTIN")))
        // A started service is found again at the next start: no prompt.
        assertEquals("MARTIN", loadActiveAmbuService(ui)?.crewLabel())
        // The new activity reads the same storage, so the prompt is gone.
        assertFalse(start().hasText("AUCUN SERVICE ACTIF"))
    }

    @Test
    fun theStartedServiceCrewGoesOnTheBilanAndACrewTypedThereStays() {
        val ui = start()
        ui.click("CONFIGURER LE SERVICE")
        ui.type("Nom équipier 1", "MORVAN")
        ui.type("Nom équipier 2", "TANGUY")
        ui.click("DÉMARRER LE SERVICE")
        ui.click("☰ Menu")
        ui.click("Mission")
        // Both crew names are joined with " / " into the Mission screen's crew field.
        assertTrue(ui.hasText("MORVAN / TANGUY"))
        // Kept as the draft, though a bilan with only the crew is not offered back at the next start.
        assertEquals("MORVAN / TANGUY", loadLocalDraft(ui)?.equipage)
        assertFalse(start().hasText("BROUILLON RETROUVÉ"))
        // This types on the first activity, not the one just started, and the draft still follows
        // the edit.
        ui.type("Équipage", "MORVAN seul")
        assertEquals("MORVAN seul", loadLocalDraft(ui)?.equipage)
    }

    @Test
    fun topBarFollowsTheConnection() {
        val ui = start()
        // PLUS TARD is clicked first here and in the later tests before the top bar or menus are
        // used.
        ui.click("PLUS TARD")
        // The shadow network has no capabilities set yet, so the bar shows HORS LIGNE.
        assertTrue(ui.hasText("HORS LIGNE"))
        val manager = ui.getSystemService(ConnectivityManager::class.java)!!
        // INTERNET and VALIDATED are both added, so the network counts as validated internet.
        val online = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Setting capabilities on the shadow only changes what later queries return. Each
        // registered callback is then notified by hand, and idle() lets the UI recompose.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, online) }
        idle()
        assertTrue(ui.hasText("EN LIGNE"))
    }

    @Test
    fun homeTopBarAndModuleMenuLeadToTheirScreensAndBack() {
        val app = RuntimeEnvironment.getApplication()
        // One history record with status "Envoyé" gives the counts of 1 checked on the Qualité
        // screen.
        recordBilanHistory(app, BilanData(nom = "Durand", prenom = "Luc", motif = "Malaise"), "Envoyé")
        // Site departure at 10:00 before a 14:00 call is the one chronology point that Qualité
        // reports below.
        saveLocalDraft(app, BilanData(missionTrackingId = "M-1", heureAppel = "14:00", heureDepartSite = "10:00"), draftWriteFence.capture())
        val ui = start()
        // A draft saved before start triggers the recovered-draft dialog, and this resumes it.
        ui.click("REPRENDRE LE BILAN")
        // The next button may not be shown yet, so the test waits for it before clicking.
        ui.waitFor("PLUS TARD")
        ui.click("PLUS TARD")
        ui.click("AUTRES MODULES")
        ui.click("Historique des bilans")
        assertTrue(ui.hasText("1 bilan(s) sur cette tablette"))
        ui.click("VOIR LA SYNTHÈSE")
        ui.click("RETOUR")
        ui.click("Qualité")
        assertTrue(ui.texts().containsAll(listOf("1 point(s) à revoir.", "Bilans partis de cette tablette : 1", "Envoyé : 1")))
        // A quality point opens the screen that corrects it.
        ui.click("Chronologie : départ site avant appel, ordre à vérifier")
        assertTrue(ui.hasText("CHRONOLOGIE"))
        ui.click("☰ Menu")
        ui.click("AUTRES MODULES")
        ui.click("RETOUR À L'ACCUEIL")
        assertTrue(ui.hasText("BILAN EN COURS"))
        ui.click("VOIR / CORRIGER LES HORAIRES")
        assertTrue(ui.hasText("Horaires de l'intervention"))
    }

    @Test
    fun anEditIsSavedAndARestartOffersToResumeIt() {
        val ui = start()
        ui.click("PLUS TARD")
        ui.click("Patient")
        ui.type("Adresse", "3 rue des Lilas")
        // Each keystroke is saved to the draft with no explicit save step.
        assertEquals("3 rue des Lilas", loadLocalDraft(ui)?.adresse)

        val again = start()
        assertTrue(again.hasText("BROUILLON RETROUVÉ"))
        again.click("REPRENDRE LE BILAN")
        again.click("PLUS TARD")
        again.click("Patient")
        assertTrue(again.hasText("3 rue des Lilas"))
    }

    @Test
    fun newPatientFromTheRecoveredDraftDialogKeepsTheRecoveredBilanAmongTheDrafts() {
        val recovered = BilanData(nom = "Kerbrat", prenom = "Yannick", adresse = "12 quai de la Fosse, Nantes", motif = "Douleur thoracique")
        saveLocalDraft(RuntimeEnvironment.getApplication(), recovered, draftWriteFence.capture())
        val ui = start()
        ui.click("NOUVEAU PATIENT")
        ui.click("PLUS TARD")
        // NOUVEAU PATIENT leaves an empty BilanData as the current draft, while the recovered
        // bilan is kept in the draft list.
        assertEquals(BilanData(), loadLocalDraft(ui))
        ui.click("☰ Menu")
        ui.click("Export et envoi")
        ui.click("BROUILLONS")
        // The listed draft shows the surname in capitals, then the first name.
        assertTrue(ui.hasText("KERBRAT Yannick"))
        ui.click("OUVRIR CE BROUILLON")
        // Reopening restores a BilanData equal in every field to the one saved.
        assertEquals(recovered, loadLocalDraft(ui))
    }

    /** Every theme card has the same buttons: this clicks the one of the card showing [theme]. */
    private fun Activity.clickInCard(theme: String, button: String) {
        // Depth-first search of the view tree for the first view that is a ViewRootForTest, which
        // gives access to the Compose semantics.
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Flattens the unmerged semantics tree in pre-order, each parent before its children.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Matches by prefix on the node's own Text values or any descendant's, so "Urgence nuit"
        // also matches "Urgence nuit — appliqué, sélectionné".
        fun SemanticsNode.shows(text: String): Boolean =
            config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(text) } || children.any { it.shows(text) }
        // In pre-order, the first clickable node showing both texts is the outermost one, which is
        // taken as the card.
        val card = all(find(window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
            .first { SemanticsActions.OnClick in it.config && it.shows(theme) && it.shows(button) }
        // The card itself is clickable and shows the button, so the last match in pre-order is
        // taken: the inner button. Its OnClick action is invoked directly.
        all(card).last { SemanticsActions.OnClick in it.config && it.shows(button) }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    // "Urgence nuit" is used here: the animated beacons of "Passerelle médicale" redraw the page at every frame,
    // more frames than the paused test looper gets through in a test's time.
    @Test
    fun aPreviewedThemeIsDroppedOrAppliedAndKeptAcrossARestart() {
        val ui = start()
        ui.click("PLUS TARD")
        ui.click("AUTRES MODULES")
        ui.click("Apparence")
        ui.clickInCard("Urgence nuit", "APERÇU")
        assertTrue(ui.hasText("Aperçu du thème « Urgence nuit »"))
        // ANNULER drops the preview, and its banner goes with it.
        ui.click("ANNULER")
        assertFalse(ui.hasText("Aperçu du thème « Urgence nuit »"))

        ui.clickInCard("Urgence nuit", "APERÇU")
        // The preview banner is still shown after leaving the Apparence screen, and it is applied
        // from home.
        ui.click("RETOUR")
        ui.click("RETOUR À L'ACCUEIL")
        // The banner stays over every page until the crew decides.
        ui.click("APPLIQUER")
        assertFalse(ui.hasText("Aperçu du thème « Urgence nuit »"))
        // Applying stores the theme id "urgence-nuit".
        assertEquals("urgence-nuit", loadAmbuThemeConfig(securePrefs(ui)).themeId)

        val again = start()
        again.click("PLUS TARD")
        again.click("AUTRES MODULES")
        again.click("Apparence")
        assertTrue(again.hasText("Urgence nuit — appliqué, sélectionné"))
        // The "130 %" choice is stored as a scale of 1.3f when the theme is applied again.
        again.click("130 %")
        again.clickInCard("Urgence nuit", "APPLIQUER")
        assertEquals(AmbuThemeConfig("urgence-nuit", 1.3f), loadAmbuThemeConfig(securePrefs(again)))
    }

    @Test
    fun aThemeLockedByTheAdministratorIsOnlyPreviewed() {
        // The lock is stored before start, so the Apparence screen opens already locked.
        saveAmbuThemeConfig(securePrefs(RuntimeEnvironment.getApplication()), AmbuThemeConfig(lockedByAdmin = true))
        val ui = start()
        ui.click("PLUS TARD")
        ui.click("AUTRES MODULES")
        ui.click("Apparence")
        assertTrue(ui.hasText("Thème verrouillé par l'administrateur : aperçu seulement."))
        ui.clickInCard("Urgence nuit", "APERÇU")
        ui.click("RETOUR")
        assertTrue(ui.hasText("Aperçu du thème « Urgence nuit »"))
        // The preview banner is shown without any APPLIQUER button.
        assertFalse(ui.hasText("APPLIQUER"))
    }
}
