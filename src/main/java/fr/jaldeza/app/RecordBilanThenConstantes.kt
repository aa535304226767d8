package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RecordBilanThenConstantes(
    private val context: Context,
    private val bilanDelegate: MutableState<BilanData>,
    private val currentScreenDelegate: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The bilan is read when the callback runs, and it is recorded before the screen switches
        // to constantes.
        recordBilanInRouteSheet(context, bilanDelegate.value)
        currentScreenDelegate.value = "constantes"
    }
}
