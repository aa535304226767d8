/*
 * Shows the pregnancy and labour form; each edit is handed up as a copy of the bilan with one
 * field changed, so the screen keeps no state of its own.
 */
package fr.jaldeza.app

import androidx.compose.runtime.Composable

/** Pregnancy and labour; the gynaecological questions are a theme of the clinical hub. */
@Composable
fun ObstetriqueScreen(
    bilan: BilanData,
    onBilanChange: (BilanData) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Both navigation actions come from the caller, and nothing here checks that fields are filled
    // before the next step is allowed.
    FormScreen("OBSTÉTRIQUE", "Grossesse et travail", onBack, onNext, "SUIVANT : TRANSPORT") {
        Field("Terme prévu", bilan.terme, { onBilanChange(bilan.copy(terme = it)) })
        Field("Semaines d'aménorrhée", bilan.sa, { onBilanChange(bilan.copy(sa = it)) })
        Field("Grossesses et parité", bilan.grossessesParite, { onBilanChange(bilan.copy(grossessesParite = it)) })
        Field("Contractions par 10 minutes", bilan.contractions10min, { onBilanChange(bilan.copy(contractions10min = it)) })
        // Stored as typed: unlike the mission screen's times, no placeholder or time format is
        // offered for this one.
        Field("Heure des premières contractions", bilan.heurePremieresContractions, { onBilanChange(bilan.copy(heurePremieresContractions = it)) })
        Field("Durée du travail", bilan.dureeTravail, { onBilanChange(bilan.copy(dureeTravail = it)) })
        Field("Perte des eaux", bilan.pertesEaux, { onBilanChange(bilan.copy(pertesEaux = it)) })
        Field("Pertes de sang", bilan.pertesSang, { onBilanChange(bilan.copy(pertesSang = it)) })
        Field("Signes de prééclampsie (céphalées, troubles visuels, œdèmes…)", bilan.signesPreeclampsie, { onBilanChange(bilan.copy(signesPreeclampsie = it)) }, minLines = 2)
    }
}
