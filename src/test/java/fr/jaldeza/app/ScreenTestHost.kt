package fr.jaldeza.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.robolectric.Robolectric

/**
 * A screen hosted as the shell hosts it: its bilan in state, each edit saved as the draft by
 * updateBilan, its route in currentScreen for the navigation actions.
 */
internal class ScreenTestHost(initial: BilanData, route: String) {
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get()
    val bilan: MutableState<BilanData> = mutableStateOf(initial)
    val screen: MutableState<String> = mutableStateOf(route)
    val service: MutableState<ActiveAmbuService?> = mutableStateOf(null)
    val prefs = securePrefs(activity)
    val save: (BilanData) -> Unit = { updateBilan(draftWriteFence.capture(), bilan, service, prefs, activity, it) }

    fun show(content: @Composable () -> Unit): ScreenTestHost {
        activity.setContent(content = content)
        idle()
        return this
    }

    fun draft(): BilanData? = loadLocalDraft(activity)
}
