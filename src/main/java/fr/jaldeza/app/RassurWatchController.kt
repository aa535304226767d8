package fr.jaldeza.app

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watch mode of the RASSUR copy, for an empty draft: it reads what the injected script reports,
 * and when exactly one mission is listed for this vehicle it opens that mission and copies it.
 * Anything less certain (several missions, another vehicle, another number) is left to the crew,
 * and accepts() refuses any payload that is not the mission it selected.
 */
internal class RassurWatchController(
    private val activity: Activity,
    private val vehicle: String,
    private val reinject: () -> Unit,
    private val clickAction: () -> Unit,
) {
    val statusView: TextView = TextView(activity).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(12, 60, 100))
        textSize = 14f
        setPadding(24, 12, 24, 12)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /** The vehicle exactly as RASSUR writes it, once a mission of this vehicle was seen. */
    var exactVehicle: String? = null
        private set

    /** The mission number the watch chose; the script then targets only that row. */
    var selectedNumber: String? = null
        private set

    private var active = false
    private var closed = false
    private var lastClickAt = 0L

    fun configure() {
        show("Veille RASSUR — véhicule ${vehicle.ifBlank { "non renseigné" }} : en attente de la liste des missions.")
    }

    fun resume() {
        if (!closed) active = true
    }

    fun pause() {
        active = false
    }

    fun close() {
        active = false
        closed = true
    }

    /** The script's JSON state, as evaluateJavascript hands it back (a quoted JSON string). */
    fun snapshot(result: String?) {
        if (!active || result == null || result == "null") return
        val state = runCatching { JSONObject(JSONObject("""{"value":$result}""").optString("value")) }.getOrNull() ?: return
        when (state.optString("state")) {
            "login" -> show("Connectez-vous à RASSUR : la veille reprendra ensuite.")
            "loading" -> show("Chargement de RASSUR…")
            "list" -> onList(state.optJSONArray("candidates") ?: JSONArray())
            "detail" -> onDetail(state.optString("number"), state.optString("vehicle"))
        }
    }

    private fun onList(candidates: JSONArray) {
        val mine = (0 until candidates.length()).mapNotNull { candidates.optJSONObject(it) }
            .filter { normalized(it.optString("vehicle")) == normalized(vehicle) && it.optString("number").isNotBlank() }
        if (mine.size != 1) {
            selectedNumber = null
            show(if (mine.isEmpty()) "Aucune mission pour ${vehicle.ifBlank { "ce véhicule" }}." else "Plusieurs missions pour ce véhicule : ouvrez la bonne mission vous-même.")
            return
        }
        val mission = mine.single()
        val number = mission.optString("number")
        if (missionKey(number) != missionKey(selectedNumber.orEmpty())) {
            // The script must target this row before the button can open it.
            selectedNumber = number
            exactVehicle = mission.optString("vehicle")
            show("Mission $number détectée : ouverture…")
            reinject()
            return
        }
        clickOnce()
    }

    private fun onDetail(number: String, detailVehicle: String) {
        val selected = selectedNumber
        val sameMission = selected != null && missionKey(number) == missionKey(selected) &&
            (detailVehicle.isBlank() || normalized(detailVehicle) == normalized(exactVehicle ?: vehicle))
        if (!sameMission) {
            show("Fiche ouverte différente de la mission détectée : recopie manuelle uniquement.")
            return
        }
        show("Mission $number ouverte : recopie…")
        clickOnce()
    }

    /** The page needs time to react: one tap every few seconds at most. */
    private fun clickOnce() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickAt < CLICK_INTERVAL_MS) return
        lastClickAt = now
        clickAction()
    }

    /** Only the mission the watch selected, for its exact vehicle, may be copied automatically. */
    fun accepts(mission: JSONObject): Boolean {
        val selected = selectedNumber ?: return false
        val expectedVehicle = exactVehicle ?: vehicle
        return missionKey(mission.optString("numeroIntervention")) == missionKey(selected) &&
            normalized(expectedVehicle).isNotBlank() &&
            normalized(mission.optString("vehicule")) == normalized(expectedVehicle)
    }

    private fun show(text: String) {
        activity.runOnUiThread { statusView.text = text }
    }

    private companion object {
        const val CLICK_INTERVAL_MS = 4_000L

        // Same keys as the injected script: vehicle letters and digits only, number trimmed.
        fun normalized(value: String) = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
        fun missionKey(value: String) = value.replace(Regex("\\s+"), " ").trim().uppercase(Locale.ROOT)
    }
}
