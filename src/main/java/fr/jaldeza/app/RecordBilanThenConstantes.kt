/*
 * Writes the current bilan into the route sheet and only then switches the screen to "constantes",
 * so the record uses the bilan value read at call time.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RecordBilanThenConstantes(
    private val context: Context,
    private val bilan: MutableState<BilanData>,
    private val currentScreen: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        recordBilanInRouteSheet(context, bilan.value)
        currentScreen.value = "constantes"
    }
}
