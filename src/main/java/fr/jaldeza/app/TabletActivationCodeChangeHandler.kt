/*
 * Filters a typed activation code down to its digits, keeps at most eight of them, and clears any
 * status message; the builder class below supplies the digit filter that buildString runs.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState

internal class TabletActivationCodeChangeHandler(
    private val activationCode: MutableState<String>,
    private val status: MutableState<String>
) : (String) -> Unit {
    override fun invoke(code: String) {
        // Example: input "12-34 ab 5678 90" keeps the digits "1234567890", and take(8) then leaves
        // "12345678".
        activationCode.value =
            buildString(builderAction = TabletActivationCodeChangeHandlerBuilder1(code)).take(8)
        // Status is cleared so that an earlier message goes away once the code is edited.
        status.value = ""
    }
}

// Keeps only the digits of the typed code.
internal class TabletActivationCodeChangeHandlerBuilder1(private val code: String) : (StringBuilder) -> Unit {
    override fun invoke(builder: StringBuilder) {
        for (char: Char in code) if (char.isDigit()) builder.append(char)
    }
}
