package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * After the bilan is sent: shows the server's confirmation, then opens an empty bilan on the home
 * screen. A send that ends after the crew opened another draft only shows its message.
 */
internal class SendSuccessAction(
    private val context: Context,
    private val draftGeneration: Long,
    private val activeService: MutableState<ActiveAmbuService?>,
    private val activeDraftGeneration: MutableState<Long>,
    private val bilan: MutableState<BilanData>,
    private val appSecurePrefs: SharedPreferences,
    private val currentScreen: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        if (!draftWriteFence.isCurrent(draftGeneration)) return
        switchOpenDraft(context, activeService, activeDraftGeneration, bilan, appSecurePrefs, BilanData())
        currentScreen.value = "accueil"
    }
}
