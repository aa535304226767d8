/*
 * Gates the commit of a pasted synthesis on the PLE screen. When the screen, dialog and
 * draft-generation checks pass, it hands commitPletSynthesis the expected bilan, a reader of the
 * live bilan state and a writer callback. The writer stamps field changes labelled "Synthèse
 * collée" for the crew and saves the local draft. It applies the result to shared state only after
 * that save succeeds.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class PletSynthesisCommit(
        private val draftGeneration: Long,
        private val currentScreen: MutableState<String>,
        private val showDraftDialog: MutableState<Boolean>,
        private val bilan: MutableState<BilanData>,
        private val context: Context,
        private val activeService: MutableState<ActiveAmbuService?>,
        private val appSecurePrefs: SharedPreferences,
) : (BilanData, SynthesisDispatch) -> SynthesisResult {
    override fun invoke(expectedBilan: BilanData, synthesis: SynthesisDispatch): SynthesisResult {
        // Commit only while the PLE screen is shown, no draft dialog is open and this draft generation is still current.
        if (currentScreen.value == "ple" &&
            !showDraftDialog.value &&
            draftWriteFence.isCurrent(draftGeneration)
        ) {
            // The second argument reads bilan.value each time it runs, so commitPletSynthesis sees
            // the current state, not a copy taken here.
            return commitPletSynthesis(
                expectedBilan,
                { bilan.value },
                { candidate ->
                    val stamped =
                        recordFieldChanges(
                            expectedBilan,
                            candidate,
                            "Synthèse collée",
                            idAmbu = expectedBilan.equipage,
                        )
                    // A failed save returns false before applyBilanState runs, so this candidate
                    // never reaches the in-memory bilan or active service.
                    if (!saveLocalDraft(context, stamped, draftGeneration)) {
                        return@commitPletSynthesis false
                    }
                    applyBilanState(bilan, activeService, appSecurePrefs, context, stamped)
                    true
                },
                synthesis,
            )
        }
        // If any gate fails, commitPletSynthesis is skipped entirely and the caller gets
        // DOSSIER_CHANGED.
        return SynthesisResult.DOSSIER_CHANGED
    }
}
