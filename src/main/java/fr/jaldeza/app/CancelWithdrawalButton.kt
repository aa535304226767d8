/*
 * Renders an "Annuler" text button that drops the pending withdrawal request without calling any
 * removal.
 */
package fr.jaldeza.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelWithdrawalButton(
    private val pendingWithdrawal: MutableState<Pair<String, Long>?>,
) : @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        // The click lambda is remembered without keys, so the same lambda instance is kept across
        // recompositions.
        TextButton(onClick = remember { { pendingWithdrawal.value = null } }) {
            Text("Annuler")
        }
    }
}
