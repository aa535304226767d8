package fr.jaldeza.app

import java.util.concurrent.ConcurrentHashMap

private val literalClinicalPatterns = ConcurrentHashMap<String, Regex>()

/**
 * Regex partagée pour les termes cliniques littéraux. Comme les patrons qui
 * autorisent un suffixe, le bloc teste aussi les deux extrémités afin d'éviter
 * qu'un synonyme contienne ou soit contenu dans un autre mot clinique.
 */
internal fun clinicalBoundedTermRegex(term: String): Regex = literalClinicalPatterns.getOrPut(term) {
    // Same boundary rule as ClinicalTextEvidence without suffix; the cache is keyed by term alone.
    Regex("(?<![\\p{L}\\p{N}])${Regex.escape(term)}(?![\\p{L}\\p{N}])")
}
