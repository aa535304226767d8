/*
 * Clears the pending withdrawal request by setting its state to null. No review is removed here.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ClearPendingWithdrawalAction(
    private val pendingWithdrawal: MutableState<Pair<String, Long>?>,
) : () -> Unit {
    override fun invoke() {
        pendingWithdrawal.value = null
    }
}
