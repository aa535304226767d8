/*
 * Finds symptom episodes that French clinical notes present as current and tags each with a theme.
 * Each labelled source is first vetted as a whole on its normalized text, then its raw text is
 * split into clauses. Each clause is normalized and dropped if it reads as past, planned,
 * hypothetical, familial or ambiguously negated. Surviving clauses are tested against every
 * theme's aliases through ClinicalTextEvidence.containsAffirmed, and each hit keeps the raw clause
 * for display. The shorter overloads feed this pipeline either motif and event text or a
 * BilanData's exam sections.
 */
package fr.jaldeza.app

/**
 * Splits on ;, !, line breaks, bullets, the words mais, cependant and en revanche in any case, and
 * a period with no digit on either side. For example, Fièvre 38.5 mais frissons gives Fièvre 38.5
 * and frissons, because the decimal point is kept.
 */
private val episodeClauses = Regex(
    "[;!\\n•]+|(?<!\\d)\\.(?!\\d)|\\b(?:mais|cependant|en revanche)\\b",
    RegexOption.IGNORE_CASE
)
/**
 * Clause-level veto for history, resolved, chronic, hypothetical and family wording and for
 * elapsed times. Dyspnée il y a 2 ans is dropped by the il y a branch. It runs only on normalized
 * clauses.
 */
private val episodeNonCurrent = Regex(
    "\\b(?:atcd|antecedents?|ancien\\p{L}*|autrefois|auparavant|habituel\\p{L}*|chronique\\p{L}*|resolu\\p{L}*|disparu\\p{L}*|gueri\\p{L}*|si|rechercher|surveiller|risque|suspicion|suspect\\p{L}*|possible\\p{L}*|probable\\p{L}*|hypothese|a confirmer|inconnu\\p{L}*|mere|pere|frere|soeur|sœur|fils|fille|famille|familial\\p{L}*|conjoint\\p{L}*)\\b" +
        "|\\bil y a\\s+\\d+\\s+(?:ans?|mois)\\b"
)
/**
 * A second clause-level veto, this one for planned or conditional wording such as en cas de or
 * demain.
 */
private val prospective = Regex("\\b(?:prevoir|prevu\\p{L}*|a rechercher|a surveiller|a verifier|surveillance de|recherche de|en cas de|eventuel\\p{L}*|anterieur\\p{L}*|demain)\\b")
// Un titre de liste « à surveiller / à rechercher / à vérifier » rend toute la source prospective.
private val plannedHeader = Regex("(?m)^\\s*(?:a surveiller|surveiller|a rechercher|a verifier|examens? prevus?)\\s*:")
// Une négation suivie de « avec » ou « et » a une portée ambiguë : la clause est écartée.
private val episodeAmbiguousScope = Regex(
    "\\b(?:pas|sans|absence|nie|aucun\\p{L}*|ni)\\b[^.;\\n]*\\b(?:avec|et)\\b"
)
// Un titre de section négatif, rétrospectif ou hypothétique suivi de « : »
// (« Signes absents : fièvre », « Antécédents : appendicectomie ») écarte toute la source.
private val episodeScopeHeader = Regex(
    "(?:^|[.;\\n•])\\s*(?:atcd|antecedents?|histoire familiale|famille|hypotheses?|" +
        "diagnostics? a (?:eliminer|exclure|confirmer)|signes? (?:absents?|non retrouves?|non recherches?)|" +
        "absence|pas|sans|negation|symptomes? anciens?)\\b[^:;\\n.!?]{0,120}:"
)
// Négation laissée en fin de ligne (« pas de » puis retour à la ligne) : sa portée
// est perdue, toute la source est écartée.
private val episodeBrokenNegation = Regex("(?:^|[;\\n•])\\s*(?:pas de|absence de|sans|ni|aucun\\p{L}*)[ \\t]*\\r?\\n")
/**
 * Maps each theme to its aliases, and insertion order fixes the order of themes in the output.
 * Metrorragie sits under both bleeding and gyneco, so one clause can yield two mentions.
 */
private val episodeRoutes: LinkedHashMap<String, List<String>> = linkedMapOf(
    "thoracique" to listOf(
        "douleur thoracique", "douleurs thoraciques", "douleur dans la poitrine",
        "oppression poitrine", "oppression thoracique", "oppression de la poitrine"
    ),
    "respiration" to listOf(
        "dyspnee", "essoufflement", "gene respiratoire",
        "difficulte respiratoire", "difficultes respiratoires"
    ),
    "malaise" to listOf("malaise", "syncope", "palpitations"),
    "abdomen" to listOf(
        "douleur abdominale", "douleurs abdominales", "mal au ventre",
        "douleur au ventre", "vomissement", "vomissements"
    ),
    "bleeding" to listOf(
        "saignement", "saignements", "hemorragie", "rectorragie", "rectorragies",
        "hematemese", "melena", "melenas", "metrorragie", "metrorragies"
    ),
    "neuro" to listOf("cephalee", "cephalees", "mal de tete", "maux de tete", "convulsion", "convulsions"),
    "legEdema" to listOf(
        "jambe gonflee", "jambes gonflees", "omi",
        "oedeme des membres inferieurs", "oedemes des membres inferieurs", "œdeme des membres inferieurs",
        "œdemes des membres inferieurs", "œdemes des deux membres inferieurs"
    ),
    "infection" to listOf("fievre", "frissons"),
    "allergy" to listOf("urticaire", "reaction allergique"),
    "behaviour" to listOf("confusion", "agitation"),
    "burn" to listOf("brulure", "brulures"),
    "gyneco" to listOf("metrorragie", "metrorragies", "douleur pelvienne", "douleurs pelviennes")
)

fun intelligenceEpisodeMentions(sources: List<Pair<String, String>>): List<IntelligenceEpisodeMention> =
    intelligenceEpisodeMentions(sources, emptyMap())

fun intelligenceEpisodeMentions(
    sources: List<Pair<String, String>>,
    additionalRoutes: Map<String, List<String>>
): List<IntelligenceEpisodeMention> {
    // Map plus keeps this order. An added theme that already exists has its alias list replaced in
    // place, and a new theme is appended last.
    val routes = if (additionalRoutes.isEmpty()) episodeRoutes else episodeRoutes + additionalRoutes
    // A source text longer than 20 000 characters contributes no clause at all.
    val clauses = sources.flatMap { (scopeId, source) ->
        if (source.length > 20_000) return@flatMap emptyList()
        // Sections de liste, négations coupées et titres prospectifs écartent toute la source.
        val normalizedSource = normalizedClinicalText(source)
        if (episodeScopeHeader.containsMatchIn(normalizedSource)) return@flatMap emptyList()
        if (episodeBrokenNegation.containsMatchIn(normalizedSource)) return@flatMap emptyList()
        if (plannedHeader.containsMatchIn(normalizedSource)) return@flatMap emptyList()
        // Splits the raw source so displayed clauses keep their spelling. Clauses that are blank
        // after trimming, longer than 500 characters or contain a question mark are dropped.
        source.split(episodeClauses)
            .map(String::trim)
            .filter { it.isNotBlank() && it.length <= 500 && '?' !in it }
            .mapNotNull { clause ->
                // La clause brute sert à l'affichage ; une copie normalisée sert au lexique.
                val normalizedClause = normalizedClinicalText(clause)
                // Clause rétrospective, prospective ou à portée de négation ambiguë : écartée.
                if (episodeNonCurrent.containsMatchIn(normalizedClause) ||
                    prospective.containsMatchIn(normalizedClause) ||
                    episodeAmbiguousScope.containsMatchIn(normalizedClause)
                ) return@mapNotNull null
                Triple(scopeId, clause, normalizedClause)
            }
    }
    // The outer loop over themes groups results by theme in route order, then by clause order. A
    // clause matching several aliases of one theme gives one mention, and distinct() removes equal
    // mentions, such as a clause repeated in a source.
    return routes.flatMap { (theme, aliases) ->
        clauses.filter { (_, _, normalizedClause) ->
            aliases.any { ClinicalTextEvidence.containsAffirmed(normalizedClause, it) }
        }.map { (scopeId, clause, _) -> IntelligenceEpisodeMention(theme, scopeId, clause) }
    }.distinct()
}

/**
 * Returns only theme names, deduplicated and in route order.
 */
fun medicalAssistantEpisodeThemes(motif: String, event: String): List<String> =
    intelligenceEpisodeMentions(listOf("Motif" to motif, "Événements" to event)).map { it.theme }.distinct()

/**
 * Each scope label names the bilan section a clause came from, and the event text is read through
 * originalEventForSummary.
 */
fun intelligenceEpisodeMentions(b: BilanData): List<IntelligenceEpisodeMention> =
    // Patient absent : aucune mention d'épisode.
    if (b.patientAbsentActif) emptyList() else intelligenceEpisodeMentions(listOf(
        "Motif" to b.motif,
        "Événements" to originalEventForSummary(b),
        "Examen neurologique" to b.neurologique,
        "Examen respiratoire" to b.respiratoire,
        "Examen cardiovasculaire" to b.cardiovasculaire,
        "Examen abdominal" to b.abdominal,
        "Signes complémentaires" to b.signesVigilance
    ))
