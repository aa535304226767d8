package fr.jaldeza.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * The service screen's choice becomes the shell's active service; the open bilan is then saved
 * again through updateBilan, which gives it the service's crew.
 */
internal class ApplyActiveService(
    private val activeService: MutableState<ActiveAmbuService?>,
    private val bilan: MutableState<BilanData>,
    private val draftGeneration: Long,
    private val appSecurePrefs: SharedPreferences,
    private val context: Context,
) : (ActiveAmbuService?) -> Unit {
    override fun invoke(service: ActiveAmbuService?) {
        activeService.value = service
        updateBilan(draftGeneration, bilan, activeService, appSecurePrefs, context, bilan.value)
    }
}
