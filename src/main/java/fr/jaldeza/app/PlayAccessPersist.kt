/*
 * Binds persistPlayAccess to one Context as a JSONObject consumer, so it can be passed where a
 * function type is expected.
 */
package fr.jaldeza.app

import android.content.Context
import org.json.JSONObject

@Suppress("FunctionName")
internal class PlayAccessPersist(
    private val context: Context,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        persistPlayAccess(context, json)
    }
}
