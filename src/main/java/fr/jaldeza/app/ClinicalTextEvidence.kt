/*
 * Decides whether a clinical term appears in French text as an affirmed statement about the
 * patient. containsAffirmed finds whole-word matches of the term and accepts the text if any match
 * passes affirmedMention. affirmedMention rejects a mention when the clause before it holds a
 * negation, doubt or relative word, or when the 100 characters after it read as negative, unknown
 * or doubtful. Every cue pattern is lowercase and accent-free with no case-insensitive flag, so
 * only text in that form can trigger them.
 */
package fr.jaldeza.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Séparation simple des assertions affirmées, niées, douteuses ou familiales.
 * Elle reste volontairement conservatrice : une ambiguïté locale suffit à rendre
 * la mention non affirmée.
 */
object ClinicalTextEvidence {
    private val patterns = ConcurrentHashMap<String, Regex>()

    fun containsAffirmed(text: String, term: String, allowSuffix: Boolean = false): Boolean {
        // The flag is part of the key so one term can hold both a strict and a suffix-tolerant
        // pattern.
        val key = "$allowSuffix|$term"
        val pattern = patterns.getOrPut(key) {
            val suffix = if (allowSuffix) "\\p{L}*" else ""
            Regex("(?<![\\p{L}\\p{N}])${Regex.escape(term)}$suffix(?![\\p{L}\\p{N}])")
        }
        return pattern.findAll(text).any { affirmedMention(text, it.range.first, it.range.last + 1) }
    }

    fun affirmedMention(text: String, start: Int, end: Int): Boolean {
        val before = text.substring(0, start)
        val boundary = clauseBoundary.findAll(before).lastOrNull()
        // With no boundary, the whole text before the match counts as the clause.
        val precedingClause = before.substring(boundary?.range?.last?.plus(1) ?: 0)
        // Context after the last patient word only, so "mere diabetique, patient diabetique"
        // leaves " diabetique," and the second mention passes.
        val contextBefore = precedingClause.takeLast(160).let { context ->
            subjectReset.findAll(context).lastOrNull()?.range?.last?.let { context.substring(it + 1) } ?: context
        }
        // Any cue in the context makes the mention non-affirmed, even if the cue refers to another
        // term.
        if (negative.containsMatchIn(contextBefore) || uncertain.containsMatchIn(contextBefore)
            || relative.containsMatchIn(contextBefore)
        ) return false

        val suffix = text.substring(end).take(100)
        return !unknownSuffix.containsMatchIn(suffix)
            && !explicitNoSuffix.containsMatchIn(suffix)
            && !negativeSuffix.containsMatchIn(suffix)
            && !uncertainSuffix.containsMatchIn(suffix)
    }

    private val clauseBoundary = Regex("[.;!•\\n]|\\b(?:mais|cependant|pourtant|en revanche|avec)\\b")
    private val negative = Regex("\\b(?:pas|sans|aucun(?:e)?|absence|nie|non|ni)\\b")
    private val uncertain = Regex("\\b(?:recherche|rechercher|suspicion|suspect\\p{L}*|possible|possibilite|hypothese|eliminer|exclure|verifier|depistage|risque)\\b")
    private val relative = Regex("\\b(?:mere|pere|frere|soeur|parents|fils|fille|conjoint\\p{L}*|familial\\p{L}*|famille)\\b")
    private val subjectReset = Regex("\\b(?:patient(?:e)?|lui-meme|elle-meme)\\b")
    private val negativeSuffix = Regex("^\\s*(?:(?:est|sont|ete|reste|restent|actuellement)\\s+)*(?:absent\\p{L}*|nie\\p{L}*|exclu\\p{L}*|infirm\\p{L}*|non\\s+(?:retrouv\\p{L}*|confirme\\p{L}*|present\\p{L}*))\\b")
    private val unknownSuffix = Regex("^\\s*[:=-]?\\s*(?:inconnu\\p{L}*|non\\s+(?:evalu\\p{L}*|recherch\\p{L}*|document\\p{L}*|renseign\\p{L}*|precis\\p{L}*)|n[' ]est\\s+pas\\s+present\\p{L}*)\\b")
    /**
     * Matches a bare answer such as "diabete : non." but not "non retrouve".
     */
    private val explicitNoSuffix = Regex("^\\s*[:=-]?\\s*non(?=\\s*(?:$|[.;,\\n]))")
    private val uncertainSuffix = Regex("^\\s*(?:\\?|possible\\p{L}*\\b|suspect\\p{L}*\\b|a\\s+(?:rechercher|eliminer|exclure)\\b|chez\\s+(?:(?:sa|son|la|le)\\s+)?(?:mere|pere|frere|soeur|fils|fille|conjoint\\p{L}*)\\b)")
}
