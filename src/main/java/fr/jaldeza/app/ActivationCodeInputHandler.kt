/*
 * Text-field change handler that keeps only digits, caps the code at eight characters and clears
 * the status message on every edit.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class ActivationCodeInputHandler(
    private val activationCode: MutableState<String>,
    private val status: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Example: "12-34 ab 567890" becomes "12345678"; longer input is cut, not rejected.
        setTabletActivationCode(
            activationCode,
            it.filter { character -> character.isDigit() }.take(8)
        )
        setTabletStatus(status, "")
    }
}
