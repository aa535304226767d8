/*
 * Builds the drafts screen by hand on a bare ComponentActivity. StartNewPatientAction and
 * OpenSavedDraftAction share the bilan, service, prefs, write generation and screen route given to
 * them. The test checks that a new patient sets the current draft aside, and that the drafts list
 * reopens it and removes it from the archive.
 */
package fr.jaldeza.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClosingDraftsTest {
    @Test
    fun aDraftSetAsideForANewPatientIsListedAndReopened() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val prefs = securePrefs(activity)
        val service = mutableStateOf<ActiveAmbuService?>(null)
        val generation = mutableLongStateOf(draftWriteFence.capture())
        val first = BilanData(nom = "Dupont", prenom = "Marie", motif = "Chute")
        val bilan = mutableStateOf(BilanData())
        // first becomes the current draft through updateBilan, using the generation captured
        // above, before the drafts screen is shown.
        updateBilan(generation.longValue, bilan, service, prefs, activity, first)
        val screen = mutableStateOf("brouillons")
        val visit = mutableIntStateOf(0)
        activity.setContent {
            // Raising visit makes key rebuild BrouillonsScreen, so the list is composed anew when
            // the route returns to "brouillons".
            key(visit.intValue) {
                if (screen.value == "brouillons") BrouillonsScreen(
                    activity,
                    StartNewPatientAction(generation, bilan, service, prefs, activity, screen),
                    OpenSavedDraftAction(activity, service, generation, bilan, prefs, screen),
                    {}
                )
            }
        }

        activity.click("NOUVEAU PATIENT")
        assertEquals("patient", screen.value)
        // The new patient starts with an empty bilan in storage.
        assertEquals(BilanData(), loadLocalDraft(activity))

        screen.value = "brouillons"
        visit.intValue += 1
        assertTrue(activity.texts().contains("DUPONT Marie"))
        activity.click("OUVRIR CE BROUILLON")

        assertEquals("accueil", screen.value)
        assertEquals(first, bilan.value)
        assertEquals(first, loadLocalDraft(activity))
        // Once reopened, the draft is no longer among the archived ones.
        assertTrue(archivedDrafts(activity).isEmpty())
    }
}
