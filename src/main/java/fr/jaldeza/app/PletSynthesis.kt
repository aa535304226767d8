/*
 * Sorts a free-text medical synthesis into SynthesisSection buckets and merges new lines into
 * existing text without repeating lines that are already there. Every comparison runs on a
 * normalized key: labelKey and synthesisKey apply NFD normalization, accent-pattern removal and
 * lowercasing, and the section, sentence and missing-value patterns are written against that key.
 * dispatchSynthesis reads the text line by line and carries four pieces of state between lines:
 * the current section, an ignore flag, the active table header and a pending treatment label.
 * Headings, inline labels, table rows and recognizable sentences each either update that state or
 * add a value. comparableLine is the shared duplicate key, used both for the final per-section
 * dedup and by uniqueSynthesisAdditions and appendSynthesisLines.
 */
package fr.jaldeza.app

import java.text.Normalizer
import java.util.Locale

/**
 * Each alternation is wrapped in ^(?:...)$, so the whole normalized label must match. sectionFor
 * takes the first hit in this map's insertion order, so "traitements habituels" resolves to
 * USUAL_TREATMENT because that entry precedes the generic TREATMENT one.
 */
private val sectionLabels: List<Pair<Regex, SynthesisSection>> = mapOf(
    SynthesisSection.EVENT to
        "synthese|synthese medicale|synthese clinique|synthese plet|synthese a coller dans le plet|bilan plet|bilan d intervention|synthese de l intervention|synthese d intervention|synthese de prise en charge|resume|resume medical|resume clinique|resume de l intervention|histoire de la maladie|hdm|hda|motif|motif d appel|motif de recours|motif de prise en charge|contexte|contexte de l intervention|evenements?|circonstances|evenements? et circonstances|evenements? circonstances|motif et circonstances|recit clinique|deroulement de l intervention|circonstances de l intervention|faits rapportes|histoire et circonstances",
    SynthesisSection.USUAL_TREATMENT to
        "traitements? habituels?|traitements? de fond|traitements? chroniques?|medicaments? habituels?|traitements? habituels? rapportes?|traitements? permanents?|traitements? a domicile|ttt habituels?",
    SynthesisSection.TEMPORARY_TREATMENT to
        "traitements? ponctuels?|traitements? aigus?|traitements? en cours de prescription|prescriptions? ponctuelles?|prescriptions? de sortie|medicaments? ponctuels?",
    SynthesisSection.TREATMENT to
        "traitements?|ttt?|medicaments?|ordonnances?|prescriptions?|posologies?|traitements? et posologies?|traitements? en cours|traitements? actuels?|medicaments? en cours|medicaments? actuels?",
    SynthesisSection.PATHOLOGY to
        "pathologies?|pathologies? connues?|pathologies? associees?|pathologies? chroniques?|maladies? chroniques?|comorbidites?|pathologies? et comorbidites?|maladies? connues?|diagnostics? connus?|problemes? chroniques?",
    SynthesisSection.HISTORY to
        "antecedents?|atcd|atcd medicaux|antecedents? medicaux|antecedents? personnels|passe medical|antecedents? et pathologies?|pathologies? et antecedents?|atcd et pathologies?|antecedents? pathologiques?|antecedents? et comorbidites?|antecedents? medico chirurgicaux|atcd medico chirurgicaux|atcd med et chir|atcd medicaux et chirurgicaux|antecedents? medicaux et chirurgicaux",
    SynthesisSection.SURGERY to
        "antecedents? chirurgicaux|atcd chir|atcd chirurgicaux|chirurgies?|interventions? chirurgicales?",
    SynthesisSection.ALLERGY to
        "allergie[s]?|allergies? connues?|allergies? et intolerances?|allergies? ou intolerances?|allergies? rapportees?|allergies? medicamenteuses?|intolerances?",
).map { (section, labels) -> Regex("^(?:$labels)$") to section }

private val markdownPrefix = Regex("")
private val inlineSeparator = Regex("")
/**
 * Matches combined labels such as "antecedents medicaux et allergies connues". dispatchSynthesis
 * does not open a section for them; it keeps their inline value only when explicitSection
 * recognizes that value.
 */
private val groupedHistoryAndAllergies =
    Regex("^(?:antecedents?|atcd)(?: medicaux(?: et chirurgicaux)?)? (?:et )?allergies?(?: connues?)?$")
private val emphasis = Regex("")
private val tableRule = Regex("")
private val decoratedNumber = Regex("")
private val invisible = Regex("")
private val accent = Regex("")
private val labelPunctuation = Regex("")
private val whitespace = Regex("")
/**
 * All explicit* patterns are anchored with ^ and used with containsMatchIn, so they only test how
 * the key begins. Example: "le patient est allergique a la penicilline" matches.
 */
private val explicitAllergy =
    Regex("^(?:(?:le |la )?patient(?:e)? (?:est |presente une ))?(?:allergique (?:a|au|aux)|allergie(?:s)? (?:a|au|aux)|aucune allergie|pas d allergie|allergies? non connues?)\\b")
private val explicitHistory =
    Regex("^(?:(?:le |la )?patient(?:e)? (?:a |presente )des? )?(?:antecedents? (?:de|d|du)|atcd (?:de|d)|opere(?:e)? (?:de|d)|pas d antecedent|aucun antecedent)\\b")
private val explicitPathology =
    Regex("^(?:(?:le |la )?patient(?:e)? (?:est |presente (?:un |une )?)?)?(?:suivi(?:e)? pour|souffre d|atteint(?:e)? d|porteur d|porteuse d)\\b")
private val explicitTreatment =
    Regex("^(?:(?:le |la )?patient(?:e)? )?(?:prend habituellement|prend au quotidien|sous traitement de fond par)\\b")
private val explicitTemporary =
    Regex("^(?:prescrit pour \\d|prescrit ponctuellement|(?:le |la )?patient(?:e)? prend temporairement)\\b")
/**
 * Placeholder values that add() discards. A whole-key match is required, so "non renseigne" is
 * dropped but "non renseigne par la famille, hta" is kept.
 */
private val missingValue =
    Regex("^(?:n a|non renseigne(?:e|es|s)?|non precise(?:e|es|s)?|non documente(?:e|es|s)?|non disponible|inconnu(?:e|es|s)?|a completer|a confirmer|information indisponible)$")
/**
 * Longer placeholder form naming the source. Example: "non precise sur l ordonnance fournie"
 * matches as non precise + sur + l + ordonnance + fourni + e.
 */
private val missingSourceValue =
    Regex("^non (?:renseigne|precise|documente)(?:e|es|s)?(?: (?:explicitement|directement))?(?: (?:sur|dans|par|selon|d apres) (?:le|la|l|les|ce|cette|ces) (?:documents?|ordonnances?|comptes? rendus?|dossiers?|prescriptions?)(?: (?:fourni|transmis|joint|disponible|consulte)(?:e|es|s)?)?)?$")
/**
 * Qualification lines such as "traitement habituel a confirmer" or "selon le medecin les
 * traitements en cours restent a confirmer". Both are handled as treatment labels rather than
 * values.
 */
private val treatmentQualification =
    Regex("^(?:(?:selon|d apres) .+ )?(?:les )?traitements?(?: actuels?| en cours| habituels?| de fond)? (?:reste(?:nt)? )?a confirmer$")
/**
 * Typical openings of narrative lines. When no section applies, a match sends the line to EVENT.
 */
private val clinicalSentence =
    Regex("^(?:le patient|la patiente|(?:patient(?:e)?|homme|femme) (?:de|agee?|retrouvee?|presente|admise?|initialement|appelle|consulte|pris en charge)|depuis|ce matin|ce soir|cette nuit|aujourd hui|hier|a \\d{1,2} ?h|chute|malaise|douleur|dyspnee|appel|intervention|prise en charge|retrouvee?)\\b")
/**
 * Used with matches() on the label before the inline separator. Once it hits, later plain and
 * table lines are skipped until a clinical section label appears.
 */
private val nonClinicalLabel =
    Regex("(?:identite(?: du patient)?|nom(?: du patient)?|prenom(?: du patient)?|date de naissance|ddn|age|sexe|coordonnees|numero (?:de )?dossier|constantes(?: vitales)?|parametres vitaux|examen clinique|donnees administratives|contexte administratif|recommandations|conduite a tenir|plan de soins|proposition de traitement)")
/**
 * A bare disease name, optionally hedged. Example: "hta suspectee" matches via hta, the separator
 * class, then suspecte + e.
 */
private val isolatedPathology =
    Regex("(?:hta|hypertension arterielle|bpco|asthme|diabete(?: de type [12])?|fibrillation atriale|insuffisance (?:cardiaque|renale|respiratoire)(?: chronique)?|epilepsie|maladie de (?:parkinson|crohn)|hypothyroidie|hyperthyroidie)(?:[ .,:-]*(?:suspecte(?:e)?|non confirme(?:e)?|a confirmer|possible))?")
/**
 * First-column names of a two-column label/value table header.
 */
private val tableFieldLabels = setOf("rubrique", "categorie", "section", "champ", "element", "parametre", "type")
/**
 * A header row counts as a medication table only when it has at least one cell from this set and
 * one from regimenColumns.
 */
private val medicationColumns = setOf(
    "medicament", "medicaments", "nom du medicament", "",
    "traitement", "traitements", "molecule", "", "specialite",
)
private val regimenColumns = setOf("dosage", "dose", "posologie", "frequence", "duree", "prise", "horaire", "voie")
/**
 * Normalized values of a row's type cell; a recognized value picks the treatment section and is
 * left out of the stored text.
 */
private val usualRow = setOf("habituel", "habituelle", "de fond", "chronique", "")
private val temporaryRow = setOf("ponctuel", "ponctuelle", "temporaire", "aigu", "aigue", "court terme", "")

/**
 * Both patterns are tested against labelKey, so case differences do not matter. Example: "Non
 * renseigne" becomes "non renseigne" and is treated as missing.
 */
private fun isMissingSynthesisValue(text: String): Boolean {
    val key = labelKey(text)
    return missingValue.matches(key) || missingSourceValue.matches(key)
}

/** Forme sans accents et en minuscules, servant aux comparaisons. */
private fun synthesisKey(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(accent, "").lowercase(Locale.ROOT)

/**
 * Strips decoratedNumber matches before normalizing, then turns labelPunctuation matches into
 * spaces and trims. All section patterns are matched against this result.
 */
private fun labelKey(text: String): String =
    synthesisKey(text.replace(decoratedNumber, "")).replace(labelPunctuation, " ").trim()

/**
 * Returns null when no label pattern matches the whole key.
 */
private fun sectionFor(label: String): SynthesisSection? {
    val key = labelKey(label)
    return sectionLabels.firstOrNull { (pattern, _) -> pattern.matches(key) }?.second
}

/** Rubrique déduite d'une phrase explicite, hors libellé. */
private fun explicitSection(text: String): SynthesisSection? {
    val key = labelKey(text)
    // The order of checks decides ties: allergy wording wins over history, history over pathology,
    // and so on. isolatedPathology is checked last with matches(), so it only applies when the
    // whole line is a disease name.
    return when {
        explicitAllergy.containsMatchIn(key) -> SynthesisSection.ALLERGY
        explicitHistory.containsMatchIn(key) -> SynthesisSection.HISTORY
        explicitPathology.containsMatchIn(key) -> SynthesisSection.PATHOLOGY
        explicitTreatment.containsMatchIn(key) -> SynthesisSection.USUAL_TREATMENT
        explicitTemporary.containsMatchIn(key) -> SynthesisSection.TEMPORARY_TREATMENT
        isolatedPathology.matches(key) -> SynthesisSection.PATHOLOGY
        else -> null
    }
}

/**
 * Duplicate key for lines: it lowercases and unifies the typographic apostrophe and en/em dashes.
 * Example: "Patient – HTA" and "patient - HTA" both become "patient - hta".
 */
private fun comparableLine(text: String): String =
    synthesisKey(text.trim().replace(markdownPrefix, ""))
        .trimEnd(*charArrayOf())
        .replace('\u2019', '\'')
        .replace('\u2013', '-')
        .replace('\u2014', '-')
        .replace(whitespace, " ")

/**
 * seen starts with the existing keys. Set.add returns false for a key already present, so repeats
 * inside lines are dropped as well. Kept lines stay in order and keep their original text.
 */
fun uniqueSynthesisAdditions(existing: Sequence<String>, lines: List<String>): List<String> {
    val seen = existing.map(::comparableLine).toMutableSet()
    return lines.filter { it.isNotBlank() && seen.add(comparableLine(it)) }
}

/**
 * Existing text is returned unchanged when nothing is new. A blank existing text is filtered out,
 * so "" plus ["HTA"] gives "HTA" with no leading newline, and "HTA" plus ["hta", "Diabete"] gives
 * "HTA\nDiabete".
 */
fun appendSynthesisLines(existing: String, lines: List<String>): String {
    val additions = uniqueSynthesisAdditions(existing.lineSequence(), lines)
    if (additions.isEmpty()) return existing
    return listOf(existing, additions.joinToString("\n")).filter { it.isNotBlank() }.joinToString("\n")
}

/** Distribue une synthèse médicale vers des rubriques déterministes du PLET. */
fun dispatchSynthesis(text: String): SynthesisDispatch {
    // Insertion-ordered, so sections come out in the order their first value was added.
    val sections = linkedMapOf<SynthesisSection, MutableList<String>>()
    var current: SynthesisSection? = null
    // Vrai après un libellé non clinique : les lignes suivantes sont ignorées jusqu'à la prochaine rubrique.
    var ignoring = false
    // Normalized cells of the current table header. A blank line, a rule line or any non-table
    // line clears it.
    var tableHeader: List<String>? = null
    // A treatment qualification label waiting to be written just before the next value that lands
    // in a treatment section.
    var pendingLabel: String? = null

    // Drops blank values, placeholders and values without any letter or digit. The section range
    // follows the enum's declaration order. A value added outside that range leaves pendingLabel
    // waiting.
    fun add(section: SynthesisSection, value: String) {
        val clean = value.trim()
        if (clean.isBlank() || isMissingSynthesisValue(clean) || clean.none { it.isLetterOrDigit() }) return
        val target = sections.getOrPut(section) { mutableListOf() }
        if (section in SynthesisSection.USUAL_TREATMENT..SynthesisSection.TREATMENT) {
            pendingLabel?.let { target += it }
            pendingLabel = null
        }
        target += clean
    }

    text.lineSequence().forEach { raw ->
        val trimmed = raw.replace(invisible, "").trim()
        // Fence lines are skipped but change no state, so text inside a fence is still dispatched.
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) return@forEach
        val uncited = trimmed.replace(markdownPrefix, "").replace(emphasis, "").trim()
        // Lines made only of dashes, underscores, equals signs and spaces end the current table.
        if (uncited.isBlank() || uncited.all { it in "-_= " }) {
            tableHeader = null
            return@forEach
        }
        // Any pipe or tab makes the line a table row. Rows under a non-clinical label are dropped.
        if ('|' in uncited || '\t' in uncited) {
            if (ignoring) return@forEach
            val cells = if ('|' in uncited) {
                uncited.removePrefix("|").removeSuffix("|").split(*charArrayOf()).map { it.trim() }
            } else {
                uncited.split(*charArrayOf()).map { it.trim() }
            }
            if (cells.size < 2) return@forEach
            if (cells.all { tableRule.matches(it) }) return@forEach
            val labels = cells.map { labelKey(it) }
            val first = sectionFor(cells.first())
            // Branch order matters: header detection comes first, then section-labelled rows, then
            // medication rows and finally free continuation rows. A row matching none of them is
            // discarded.
            when {
                labels.first() in tableFieldLabels &&
                    labels.drop(1).any {
                        it in setOf(
                            "detail", "details", "contenu", "information", "informations",
                            "observation", "observations", "valeur", "description",
                        )
                    } -> tableHeader = labels
                labels.any { it in medicationColumns } && labels.any { it in regimenColumns } -> tableHeader = labels
                // A first cell naming a section routes the rest of the row there, except inside a
                // medication table, where a drug name must not be read as a label.
                first != null &&
                    tableHeader?.let { header ->
                        header.any { it in medicationColumns } && header.any { it in regimenColumns }
                    } != true ->
                    add(first, cells.drop(1).filter { it.isNotBlank() }.joinToString(""))
                // Medication rows are mapped by column only when the cell count equals the
                // header's.
                tableHeader?.any { it in medicationColumns } == true && tableHeader?.size == cells.size -> {
                    val headers = checkNotNull(tableHeader)
                    val nameIndex = headers.indexOfFirst { it in medicationColumns }
                    val name = cells[nameIndex]
                    if (name.isNotBlank() && !isMissingSynthesisValue(name)) {
                        // typeIndex is -1 without a type column, so getOrNull gives null and the
                        // row goes to the current treatment section or TREATMENT. Example: header
                        // "medicament | posologie | type" and row "Doliprane | 1 g | ponctuel" go
                        // to TEMPORARY_TREATMENT.
                        val typeIndex = headers.indexOfFirst { it in setOf("type", "statut", "categorie") }
                        val type = labels.getOrNull(typeIndex)
                        val target = when {
                            type in usualRow -> SynthesisSection.USUAL_TREATMENT
                            type in temporaryRow -> SynthesisSection.TEMPORARY_TREATMENT
                            current != null && current!! in SynthesisSection.USUAL_TREATMENT..SynthesisSection.TREATMENT -> current!!
                            else -> SynthesisSection.TREATMENT
                        }
                        add(
                            target,
                            cells.filterIndexed { index, cell ->
                                cell.isNotBlank() &&
                                    (index != typeIndex || type !in usualRow && type !in temporaryRow)
                            }.joinToString(""),
                        )
                    }
                }
                // Cells are added only outside a known table, as a continuation of the current
                // section.
                tableHeader == null && current != null -> add(current!!, cells.filter { it.isNotBlank() }.joinToString(""))
            }
            return@forEach
        }
        tableHeader = null

        // A line that is entirely a section label switches section and clears the ignore flag and
        // pending label without adding anything.
        val heading = sectionFor(uncited.trimEnd(*charArrayOf()))
        if (heading != null) {
            pendingLabel = null
            ignoring = false
            current = heading
            return@forEach
        }
        // Text before the first inlineSeparator match is the label; with no match the whole line
        // is the label.
        val match = inlineSeparator.find(uncited)
        val labelText = uncited.substring(0, match?.range?.first ?: uncited.length)
        val rawLabel = labelKey(labelText)
        val nonClinical = nonClinicalLabel.matches(rawLabel)
        if (nonClinical || groupedHistoryAndAllergies.matches(rawLabel)) {
            pendingLabel = null
            // For a combined history and allergies label, only an inline value that
            // explicitSection recognizes is kept. Example: "allergique a la penicilline" goes to
            // ALLERGY. current is cleared in both cases.
            if (!nonClinical && match != null) {
                val skippedValue = uncited.substring(match.range.last + 1).trim()
                explicitSection(skippedValue)?.let { add(it, skippedValue) }
            }
            current = null
            ignoring = nonClinical
            return@forEach
        }
        // An inline label that names a section adds the value after the separator and makes that
        // section current.
        val explicit = match?.let { sectionFor(labelText) }
        if (explicit != null) {
            pendingLabel = null
            add(explicit, uncited.substring(match!!.range.last + 1))
            current = explicit
            ignoring = false
            return@forEach
        }
        val insideTreatment = current != null && current!! in SynthesisSection.USUAL_TREATMENT..SynthesisSection.TREATMENT
        if (treatmentQualification.matches(rawLabel)) {
            // The suffixes are stripped in order to find the section: "traitements restent a
            // confirmer" becomes "traitements", which gives TREATMENT. A "selon ..." prefix never
            // matches a label, so continued is used instead.
            val qualified = sectionFor(rawLabel.removeSuffix(" a confirmer").removeSuffix(" restent").removeSuffix(" reste"))
                ?.takeIf { it in SynthesisSection.USUAL_TREATMENT..SynthesisSection.TREATMENT }
            val continued = current?.takeIf { insideTreatment && !ignoring }
            // Une rubrique générique ne remplace pas la rubrique de traitement en cours.
            val target = qualified?.takeIf { it != SynthesisSection.TREATMENT || continued == null } ?: continued
            if (target != null) {
                // The label keeps its separator. If the inline value is blank, add returns before
                // flushing, so the label waits for the next treatment value.
                pendingLabel = if (match != null) uncited.substring(0, match.range.last + 1) else uncited
                if (match != null) add(target, uncited.substring(match.range.last + 1))
                current = target
                ignoring = false
                return@forEach
            }
        }
        if (ignoring) return@forEach
        val explicitValue = explicitSection(uncited)
        val clinicalValue = explicitValue
            ?: SynthesisSection.EVENT.takeIf { clinicalSentence.containsMatchIn(labelKey(uncited)) }
        // A markdown heading, a trailing ASCII or fullwidth colon, or bold wrapping counts as a
        // header. An unrecognized header clears current, so the lines after it are placed only by
        // sentence matching.
        val header = trimmed.startsWith("#") || uncited.endsWith(':') || uncited.endsWith('：') ||
            trimmed.startsWith("**") && trimmed.endsWith("**")
        if (header && clinicalValue == null) {
            pendingLabel = null
            current = null
            return@forEach
        }
        // Outside a treatment section, current wins over any guess. Inside one, an explicit
        // sentence moves to its own section without changing current. A bare disease name such as
        // "hta" stays in the treatment list.
        val value = if (!insideTreatment || explicitValue == null || isolatedPathology.matches(labelKey(uncited))) {
            current ?: clinicalValue
        } else {
            explicitValue
        }
        if (value != null) add(value, uncited)
    }
    // Each section keeps only the first line for each comparableLine key.
    return SynthesisDispatch(sections.mapValues { it.value.distinctBy(::comparableLine) })
}
