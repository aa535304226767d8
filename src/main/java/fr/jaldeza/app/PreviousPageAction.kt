/*
 * Click handler that sets photoPage to the captured safePage minus one, without any lower bound
 * check.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableIntState

internal class PreviousPageAction(
    private val safePage: Int,
    private val photoPage: MutableIntState
) : () -> Unit {
    override fun invoke() {
        photoPage.intValue = safePage - 1
    }
}
