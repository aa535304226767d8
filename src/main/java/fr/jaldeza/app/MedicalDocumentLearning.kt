package fr.jaldeza.app

import android.content.Context
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * Headings this device has learned from the crew's corrections. A document layout may title a
 * rubric in its own words ("TTT PERSO :"); when the crew moves the lines under such a title to a
 * rubric, the title is remembered. It is used only once two corrections agree and none disagrees
 * more often, so a single slip never reroutes later scans; and what it proposes is still marked
 * for review. Nothing leaves the device.
 */
object MedicalDocumentLearning {
    private const val PREF_KEY = "medical_document_learned_headings"
    private const val AGREEING_CORRECTIONS = 2

    /**
     * The key of a title-like line the built-in labels do not know: a short line of words, no
     * digits, ending with ':' or written in capitals. Null for any other line, so ordinary
     * content is never taken for a heading.
     */
    fun headingToken(raw: String): String? {
        val line = raw.trim()
        val title = line.removeSuffix(":").trim()
        if (title.length !in 3..60 || title.any(Char::isDigit) || title.none(Char::isLetter)) return null
        val letters = title.filter(Char::isLetter)
        if (!line.endsWith(":") && letters != letters.uppercase(Locale.FRANCE)) return null
        if (title.split(Regex("\\s+")).size > 6) return null
        if (medicalDocumentHeadingCategory(title) != null) return null
        return Normalizer.normalize(title.lowercase(Locale.FRANCE), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z]+"), " ")
            .trim()
            .takeIf(String::isNotBlank)
    }

    /** Learned heading → rubric, for the rules that have enough agreeing corrections. */
    fun activeRules(context: Context): Map<String, MedicalDocumentCategory> {
        val stored = load(context)
        return stored.keys().asSequence().mapNotNull { token ->
            val votes = stored.getJSONObject(token)
            val counts = votes.keys().asSequence().mapNotNull { wire ->
                MedicalDocumentCategory.entries.firstOrNull { it.wire == wire }?.let { it to votes.getInt(wire) }
            }.sortedByDescending { it.second }.toList()
            val best = counts.firstOrNull() ?: return@mapNotNull null
            val runnerUp = counts.getOrNull(1)?.second ?: 0
            if (best.first == MedicalDocumentCategory.OTHER || best.second < AGREEING_CORRECTIONS || best.second <= runnerUp) {
                null
            } else token to best.first
        }.toMap()
    }

    /**
     * Counts one correction of the heading (the heading token the entry was read under) to
     * correctedCategory. Throws when the preferences cannot be written, so the caller
     * can tell the crew the document was kept but the lesson was not.
     */
    fun recordCorrection(context: Context, heading: String, correctedCategory: MedicalDocumentCategory) {
        require(heading.isNotBlank())
        synchronized(this) {
            val stored = load(context)
            val votes = stored.optJSONObject(heading) ?: JSONObject()
            votes.put(correctedCategory.wire, votes.optInt(correctedCategory.wire) + 1)
            stored.put(heading, votes)
            check(securePrefs(context).edit().putString(PREF_KEY, stored.toString()).commit()) {
                "Apprentissage local non enregistré."
            }
        }
    }

    private fun load(context: Context): JSONObject =
        runCatching { JSONObject(securePrefs(context).getString(PREF_KEY, null) ?: "{}") }
            .getOrDefault(JSONObject())
}
