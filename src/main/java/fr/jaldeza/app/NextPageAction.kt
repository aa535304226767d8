/*
 * Click handler that sets photoPage to the captured safePage plus one, without any upper bound
 * check.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableIntState

internal class NextPageAction(
    private val safePage: Int,
    private val photoPage: MutableIntState
) : () -> Unit {
    override fun invoke() {
        photoPage.intValue = safePage + 1
    }
}
