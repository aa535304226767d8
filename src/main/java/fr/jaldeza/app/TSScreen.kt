/*
 * Edits the TS / intoxication part of the bilan without holding state of its own. Each field or
 * choice copies the bilan with one ts property changed and passes the copy to onBilanChange. It
 * then shows whatever bilan the caller passes back. Choice answers are stored as text, with an
 * empty string meaning no answer. The alcohol quantity appears only while the alcohol answer is
 * "Oui".
 */
package fr.jaldeza.app

import androidx.compose.runtime.Composable

/**
 * Shared by both choice groups; the list order is the display order.
 */
private val yesNoUnknown = listOf("Oui", "Non", "Inconnu")

/** Voluntary ingestion: what, how much, when, and who called for help. */
@Composable
fun TSScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Choosing the selected answer again clears it.
    fun choice(current: String, option: String) = if (current == option) "" else option
    // The next action is labelled as leading to the photos step.
    FormScreen("TS / INTOXICATION", "Ingestion volontaire : renseigner ce qui est rapporté ou constaté", onBack, onNext, "SUIVANT : PHOTOS") {
        Field("Contexte", bilan.tsContexte, { onBilanChange(bilan.copy(tsContexte = it)) }, minLines = 2)
        Field("Mode (médicaments, produit, autre)", bilan.tsMode, { onBilanChange(bilan.copy(tsMode = it)) })
        Field("Médicaments concernés", bilan.tsMedicamentsConnus, { onBilanChange(bilan.copy(tsMedicamentsConnus = it)) }, minLines = 2)
        // Stored as typed text: nothing here parses or checks the number or the weight.
        Field("Nombre de médicaments", bilan.tsNombreMedicaments, { onBilanChange(bilan.copy(tsNombreMedicaments = it)) })
        Field("Dose estimée", bilan.tsDoseEstimee, { onBilanChange(bilan.copy(tsDoseEstimee = it)) })
        Field("Poids déclaré (kg)", bilan.tsPoidsPatientKg, { onBilanChange(bilan.copy(tsPoidsPatientKg = it)) })
        Field("Heure présumée de l'ingestion", bilan.tsHeurePresumee, { onBilanChange(bilan.copy(tsHeurePresumee = it)) })
        // ifEmpty turns "" into null, the group's "nothing selected". Through choice(), tapping
        // "Oui" while "Oui" is stored writes "", and tapping "Non" then writes "Non".
        ChoiceGroup("Alcool", yesNoUnknown, bilan.tsAlcool.ifEmpty { null }) { onBilanChange(bilan.copy(tsAlcool = choice(bilan.tsAlcool, it))) }
        // When the answer leaves "Oui", the field hides, but tsAlcoolQuantite keeps its text in
        // the bilan.
        if (bilan.tsAlcool == "Oui") {
            Field("Quantité d'alcool", bilan.tsAlcoolQuantite, { onBilanChange(bilan.copy(tsAlcoolQuantite = it)) })
        }
        Field("Autres substances", bilan.tsAutresSubstances, { onBilanChange(bilan.copy(tsAutresSubstances = it)) })
        // Same toggle as alcohol: tapping the stored answer again clears it.
        ChoiceGroup("Emballages disponibles", yesNoUnknown, bilan.tsEmballagesDisponibles.ifEmpty { null }) {
            onBilanChange(bilan.copy(tsEmballagesDisponibles = choice(bilan.tsEmballagesDisponibles, it)))
        }
        Field("Appel des secours (qui, quand)", bilan.tsAppelSecours, { onBilanChange(bilan.copy(tsAppelSecours = it)) })
        Field("Observations", bilan.tsObservations, { onBilanChange(bilan.copy(tsObservations = it)) }, minLines = 3)
    }
}
