/*
 * Shows the immobilisation equipment checklist and turns each tap into a copy of the bilan with
 * that one flag flipped, handed to onBilanChange; the forward button leads on to the PLE step.
 */
package fr.jaldeza.app

import androidx.compose.runtime.Composable

/** Immobilisation equipment put on the patient; each line is a yes/no of the bilan. */
@Composable
fun MaterielScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Each row inverts the value read from the bilan it was drawn with, so a tap only shows once
    // the caller stores the returned copy and the screen recomposes.
    FormScreen("MATÉRIEL", "Matériel d'immobilisation mis en place", onBack, onNext, "SUIVANT : PLE") {
        ChoiceRow("Attelle", bilan.materielAttelle) { onBilanChange(bilan.copy(materielAttelle = !bilan.materielAttelle)) }
        ChoiceRow("MID (matelas immobilisateur à dépression)", bilan.materielMID) { onBilanChange(bilan.copy(materielMID = !bilan.materielMID)) }
        ChoiceRow("Collier cervical", bilan.materielCollierCervical) { onBilanChange(bilan.copy(materielCollierCervical = !bilan.materielCollierCervical)) }
        ChoiceRow("Plan dur", bilan.materielPlanDur) { onBilanChange(bilan.copy(materielPlanDur = !bilan.materielPlanDur)) }
        ChoiceRow("Matelas d'immobilisation", bilan.materielMatelasImmobilisation) {
            onBilanChange(bilan.copy(materielMatelasImmobilisation = !bilan.materielMatelasImmobilisation))
        }
    }
}
