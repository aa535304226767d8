/*
 * Click handler that navigates to the route carried by the alert.
 */
package fr.jaldeza.app

internal class NavigateToAlertRoute(
    private val onNavigate: (String) -> Unit,
    private val alert: ClinicalVigilanceAlert
) : () -> Unit {
    override fun invoke() {
        onNavigate(alert.route)
    }

}
