/*
 * Collects the Glasgow score from its eyes, verbal and motor parts and a pain score from 0 to 10,
 * and writes each result into the bilan through onBilanChange. GlasgowScoreInput keeps the three
 * part choices in remembered state. It writes a new total only once all three parts are chosen.
 * The pain choice is stored with a "/10" suffix and shown again by stripping that suffix.
 */
package fr.jaldeza.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

/**
 * Each label begins with its point value and then a space, and choose reads the score from that
 * leading number, so the number must stay first.
 */
private val glasgowEyes = listOf("4 — spontanée", "3 — à la demande", "2 — à la douleur", "1 — aucune")
private val glasgowVerbal = listOf("5 — orientée", "4 — confuse", "3 — inappropriée", "2 — incompréhensible", "1 — aucune")
private val glasgowMotor = listOf(
    "6 — obéit", "5 — localise", "4 — évitement", "3 — flexion anormale", "2 — extension", "1 — aucune"
)

/**
 * Glasgow from its three parts. Only the total is kept in the bilan (the constantes and the
 * series read it), so the parts are chosen afresh each time.
 */
@Composable
internal fun GlasgowScoreInput(bilan: BilanData, onBilanChange: (BilanData) -> Unit) {
    // These choices live only while the composable stays on screen, so a stored total is shown
    // with all three parts unselected.
    var eyes by remember { mutableStateOf<String?>(null) }
    var verbal by remember { mutableStateOf<String?>(null) }
    var motor by remember { mutableStateOf<String?>(null) }
    // Example: "4 — spontanée", "5 — orientée" and "6 — obéit" give 4+5+6=15, stored as "15".
    // Until all three are picked, nothing is written and bilan.glasgow keeps its previous value.
    fun choose(y: String?, v: String?, m: String?) {
        eyes = y; verbal = v; motor = m
        val parts = listOfNotNull(y, v, m)
        if (parts.size == 3) onBilanChange(bilan.copy(glasgow = parts.sumOf { it.substringBefore(" ").toInt() }.toString()))
    }
    Text("Score de Glasgow : ${bilan.glasgow.ifBlank { "—" }}", color = uiText, fontWeight = FontWeight.Bold)
    ChoiceGroup("Ouverture des yeux (Y)", glasgowEyes, eyes) { choose(it, verbal, motor) }
    ChoiceGroup("Réponse verbale (V)", glasgowVerbal, verbal) { choose(eyes, it, motor) }
    ChoiceGroup("Réponse motrice (M)", glasgowMotor, motor) { choose(eyes, verbal, it) }
}

@Composable
fun ScoresScreen(bilan: BilanData, onBilanChange: (BilanData) -> Unit, onBack: () -> Unit) {
    // onBack serves as both the top and the bottom back action.
    FormScreen("SCORES", "Glasgow et douleur", onBack, onBack, "RETOUR À L'ACCUEIL") {
        GlasgowScoreInput(bilan, onBilanChange)
        // Stored as "n/10", the form the pain review reads back.
        ChoiceGroup(
            "Douleur (EVA / EN)",
            (0..10).map(Int::toString),
            bilan.douleur.trim().removeSuffix("/10").trim().takeIf(String::isNotBlank)
        ) { onBilanChange(bilan.copy(douleur = "$it/10")) }
    }
}
