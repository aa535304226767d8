/*
 * Action that hides the route recovery UI by clearing the shared showRouteRecovery flag.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class HideRouteRecoveryAction(
    private val showRouteRecovery: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showRouteRecovery.value = false
    }
}
