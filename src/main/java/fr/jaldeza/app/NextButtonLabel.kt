/*
 * Picks the forward button's text from the shared step state.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.NextButtonLabel(selectedStep: MutableIntState) {
    // Below step 5 the button advances; from 5 onward the text changes, matching the branch in
    // nextStep.
    Text(if (selectedStep.intValue < 5) "ÉTAPE SUIVANTE" else "RETOUR AU BILAN", fontSize = 18.sp)
}
