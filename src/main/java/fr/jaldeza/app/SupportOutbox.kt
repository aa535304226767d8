/*
 * Keeps support reports as a single JSON array string in secure preferences, matched by their
 * "id"; synchronized methods keep the read-modify-write in save from interleaving with remove.
 */
package fr.jaldeza.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SupportOutbox {
    private const val KEY = "android_support_outbox_v1"
    @Synchronized fun read(context: Context): List<JSONObject> {
        val array = JSONArray(securePrefs(context).getString(KEY, "[]"))
        return List(array.length()) { array.getJSONObject(it) }
    }
    @Synchronized fun save(context: Context, report: JSONObject) {
        val reports = read(context).toMutableList()
        val index = reports.indexOfFirst { it.getString("id") == report.getString("id") }
        // A report with an existing id is overwritten in place; a new report throws
        // IllegalStateException when 30 are already stored.
        if (index >= 0) reports[index] = report
        else check(reports.size < 30).also { reports.add(report) }
        val encoded = JSONArray(reports).toString()
        // The encoded array must fit within 500 KiB of UTF-8, otherwise nothing is written.
        check(encoded.toByteArray(Charsets.UTF_8).size <= 500 * 1024)
        check(securePrefs(context).edit().putString(KEY, encoded).commit())
    }
    @Synchronized fun remove(context: Context, id: String) {
        val reports = read(context).filter { it.getString("id") != id }
        check(securePrefs(context).edit().putString(KEY, JSONArray(reports).toString()).commit())
    }
}
