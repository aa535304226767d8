/*
 * Builds the ordered list of sources for the complete report. It starts from the anamnesis sources
 * and drops those this code rebuilds or never reports. It then appends grouped examination
 * answers, full-sentence clinical findings, ticked care devices and findings from confirmed
 * medical documents. A final whitelist filter and deduplication decide what is kept.
 * completeAnamnesisPrefix supplies the French lead-in placed before each kept source's text, and
 * falls back to anamnesisPrefix for ids it does not handle itself.
 */
package fr.jaldeza.app

const val ANAMNESIS_ALL_CONSTANTS = false

/**
 * Sources du compte rendu complet : reprend les sources d'anamnèse, remplace
 * les examens ciblés par leur version regroupée et ajoute les documents confirmés.
 */
internal fun completeAnamnesisSources(
    b: BilanData,
    snapshots: List<VitalSnapshot> = emptyList(),
    includeLetters: Boolean = false
): List<MissionNarrativeSource> {
    // Sources reconstruites plus bas ou sans place dans le compte rendu complet.
    val excludedIds = ANAMNESIS_VITAL_IDS + setOf(
            "motif",
            "antecedents",
            "medicaments",
            "medicaments_documentaires_prise_actuelle_non_etablie",
            "examen_convulsions",
            "examen_hydratation",
            "examen_jambes",
            "examen_propos_suicidaires",
            "oxygenotherapie",
            "scores",
            "debit_oxygene_l_min",
            "ecg_appareil",
            "examen_detaille",
            "obstetrique",
            "gynecologie",
            "ingestion"
        )
    // Removes excluded ids and every "historique_constantes_" source. The rebuilt groups are added
    // back below, so they come after the surviving anamnesis sources, in the order of the calls
    // that follow.
    val result = anamnesisSources(b, snapshots)
        .filterNot { it.id in excludedIds || it.id.startsWith("historique_constantes_") }
        .toMutableList()

    // Trims the value and adds nothing for null, empty or whitespace-only input. A group whose
    // answers are all blank therefore produces no source at all.
    fun addField(id: String, value: String?) {
        value?.trim()?.takeIf { it.isNotBlank() }?.let { result += MissionNarrativeSource(id, it) }
    }

    // Les réponses utilisées comme déclencheurs sont écartées des groupes.
    fun addGroup(id: String, pairs: List<Pair<String, String>>) {
        // Pairs with blank answers are dropped and the rest are joined as "label : answer" with "
        // ; ". For example ("dispositif","masque") and ("durée","") give "dispositif : masque". If
        // every answer is blank, the empty string is rejected by addField.
        val text = pairs.filter { it.second.isNotBlank() }
            .joinToString(" ; ") { "${it.first} : ${it.second.trim()}" }
        addField(id, text)
    }

    // The exclusion matches the label text exactly. If the label produced by
    // convulsionReportFields changes, the trigger answer will appear in the group.
    addGroup(
        "examen_convulsions",
        convulsionReportFields(b).filterNot { it.first == "Épilepsie connue" }
    )
    addGroup(
        "examen_hydratation",
        hydrationReportFields(b).filterNot { it.first == "Restriction hydrique prescrite connue" }
    )
    addGroup(
        "examen_jambes",
        legEdemaReportFields(b).filterNot {
            // Labels are looked up from legEdemaQuestions by key. Keys absent from the map are
            // skipped by mapNotNull. The anticoagulant label is added literally because it is not
            // taken from the map.
            it.first in listOf("history", "cancer", "hormones", "anticoagulants", "cardiacRenal")
                .mapNotNull { key -> legEdemaQuestions[key] }.toSet() +
                "Anticoagulant : nom, dernière prise, oubli rapporté"
        }
    )
    addGroup(
        "examen_propos_suicidaires",
        suicidalIdeationReportFields(b).filterNot {
            // Same label-based exclusion as above, using suicidalIdeationQuestions. A key missing
            // from the map excludes nothing.
            it.first in listOf("previousAttempt", "followUp")
                .mapNotNull { key -> suicidalIdeationQuestions[key] }.toSet()
        }
    )

    // Each label is paired with the raw field. Blank answers vanish in addGroup, so a partly
    // filled form lists only the answered items.
    addGroup(
        "oxygenotherapie",
        listOf(
            "utilisation renseignée" to b.oxygenotherapieUtilisee,
            "dispositif" to b.oxygenotherapieDispositif,
            "débit renseigné" to b.oxygenotherapieDebit,
            "durée" to b.oxygenotherapieDuree,
            "raison renseignée" to b.oxygenotherapieMotif
        )
    )

    // La fréquence de l'appareil n'est reprise que si elle déclenche une alerte rouge.
    addGroup(
        "ecg_appareil",
        listOf(
            "réalisation possible" to b.ecgRealisationPossible,
            "rythme affiché par l'appareil" to b.getEcgRythmeAppareil().orEmpty(),
            "conclusion affichée par l'appareil, à vérifier" to
                b.getEcgConclusionAppareil().orEmpty()
        ) + if (vitalVisualAlertLevel(
                b,
                VitalReference.PULSE,
                b.getEcgFrequenceAppareil()
            ) == ClinicalVigilanceLevel.RED
        ) {
            // This pair is appended only when vitalVisualAlertLevel rates the device frequency RED
            // on the PULSE reference. For any other level, the group has only the three pairs
            // above.
            listOf("fréquence affichée par l'appareil" to b.getEcgFrequenceAppareil().orEmpty())
        } else emptyList()
    )

    // Phrases complètes, terminées par une ponctuation ; les pupilles ont leur propre formulation.
    addField(
        "examen_detaille",
        listOf(
            "L'orientation est décrite comme " to b.orientation,
            "Pupilles" to b.pupilles,
            "La motricité est décrite comme " to b.motricite,
            "La sensibilité est décrite comme " to b.sensibilite,
            "L'amplitude respiratoire est décrite comme " to b.amplitudeRespiratoire,
            "Le rythme respiratoire est décrit comme " to b.rythmeRespiratoire,
            "Les bruits respiratoires sont décrits comme " to b.bruitsRespiratoires,
            "L'effort respiratoire est décrit comme " to b.effortRespiratoire,
            "Le pouls est décrit comme " to b.pouls,
            "Le rythme cardiaque est décrit comme " to b.rythmeCardiaque,
            "La perfusion est décrite comme " to b.perfusion,
            "La localisation thoracique renseignée est " to
                b.douleurThoraciqueCote,
            "Le type de douleur thoracique décrit est " to
                b.douleurThoraciqueType,
            "L'irradiation est renseignée ainsi : " to
                b.douleurThoraciqueIrradiation,
            "Le déclenchement est renseigné ainsi : " to
                b.douleurThoraciqueDeclenchement,
            "La durée de la douleur thoracique est renseignée à " to
                b.douleurThoraciqueDuree,
            "La description thoracique précise : " to
                b.douleurThoraciqueAutre,
            "La douleur abdominale est décrite ainsi : " to b.abdominalDouleur,
            "La palpation abdominale est décrite ainsi : " to
                b.abdominalPalpation,
            "L'examen locomoteur est décrit ainsi : " to b.locomoteur,
            "L'examen cutané est décrit ainsi : " to b.cutane
        ).filter { it.second.isNotBlank() }.joinToString(" ") {
            // The pupils answer is worded entirely by eventPupils. It gets neither the lead-in nor
            // the closing-punctuation rule.
            if (it.first == "Pupilles") {
                eventPupils(it.second)
            } else {
                val text = it.second.trim()
                // The text is non-empty here because blank answers were filtered, so last() always
                // has a character. A period is added only when none of . ! ? ends the text:
                // "confuse" becomes "L'orientation est décrite comme confuse." while "agitée!" is
                // kept as is. The sentences are joined with single spaces.
                it.first + text + if (text.last() in ".!?") "" else "."
            }
        }
    )

    // The obstetric, gynaecological and ingestion groups follow the same label-and-answer format.
    // Any unanswered item is left out.
    addGroup(
        "obstetrique",
        listOf(
            "terme" to b.terme,
            "semaines d'aménorrhée" to b.sa,
            "grossesses et parité" to b.grossessesParite,
            "contractions par dix minutes" to b.contractions10min,
            "durée du travail" to b.dureeTravail,
            "premières contractions" to b.heurePremieresContractions,
            "perte des eaux" to b.pertesEaux,
            "pertes de sang" to b.pertesSang,
            "signes de prééclampsie renseignés" to b.signesPreeclampsie
        )
    )
    addGroup("gynecologie", listOf(
        "symptôme" to b.gynecoSymptome,
        "dernières règles" to b.gynecoDernieresRegles,
        "grossesse possible" to b.gynecoGrossessePossible,
        "observations" to b.gynecoObservations
    ))
    addGroup("ingestion", listOf(
        "contexte" to b.tsContexte,
        "mode" to b.tsMode,
        "nombre de médicaments" to b.tsNombreMedicaments,
        "dose estimée" to b.tsDoseEstimee,
        "poids déclaré" to b.tsPoidsPatientKg,
        "médicaments concernés" to b.tsMedicamentsConnus,
        "alcool" to b.tsAlcool,
        "quantité d'alcool" to b.tsAlcoolQuantite,
        "autres substances" to b.tsAutresSubstances,
        "heure présumée" to b.tsHeurePresumee,
        "emballages disponibles" to b.tsEmballagesDisponibles,
        "observations" to b.tsObservations
    ))

    // Seuls les dispositifs cochés sont listés.
    addField(
        "dispositifs_soin",
        listOf(
            "attelle" to b.materielAttelle,
            "MID" to b.materielMID,
            "collier cervical" to b.materielCollierCervical,
            "plan dur" to b.materielPlanDur,
            "matelas d'immobilisation" to b.materielMatelasImmobilisation
        ).filter { it.second }.joinToString(", ") { it.first }
    )
    // The raw test value is added as its own source. Once trimmed and non-blank, it shares the
    // stroke lead-in with "examen_avc".
    addField("examen_avc_type", b.avcTest)

    // Only records with a non-blank confirmedAt are used. Within them, uncertain or blank items
    // are skipped. The ids include both the record and item positions so that they stay unique:
    // record 1, item 2 gives "document_biologie_1_2".
    b.medicalDocuments.orEmpty().forEachIndexed { recordIndex, record ->
        if (record.confirmedAt.isBlank()) return@forEachIndexed
        record.items.forEachIndexed { index, item ->
            if (item.uncertain || item.text.isBlank()) return@forEachIndexed
            when {
                // A biology item is kept only when biologySummaryHasUsableUnit accepts its text.
                // Items of any other category fall through the when and are ignored.
                item.category.wire == "biology" &&
                    biologySummaryHasUsableUnit(item.text) ->
                    addField(
                        "document_biologie_${recordIndex}_$index",
                        datedDocumentFinding(record, item, "biologique")
                    )
                // Les courriers ne sont repris que sur demande, pour l'épisode en cours.
                includeLetters && item.category.wire == "current_episode" ->
                    addField(
                        "document_courrier_${recordIndex}_$index",
                        datedDocumentFinding(record, item, "médical")
                    )
            }
        }
    }

    // This whitelist is the final gate. Any source from anamnesisSources whose id is not listed
    // here is dropped even though it passed the first exclusion.
    val reportIds = setOf(
        "age", "sexe", "circonstances", "conscience", "neurologique",
        "respiratoire", "cardiovasculaire", "peau", "observations", "traumatologie",
        "abdomen", "examen_avc", "examen_convulsions", "examen_hydratation", "examen_secours_personne",
        "examen_jambes", "examen_propos_suicidaires", "examen_detaille", "xabcde", "obstetrique", "gynecologie", "ingestion",
        "oxygenotherapie", "ecg_appareil", "ecg_alerte", "envie_pousser", "presentation_visible",
        "arret_cardiaque", "reanimation", "heure_debut_massage_cardiaque",
        "prise_administration_renseignee", "heure_prise", "evolution_avis",
        "examen_avc_type", "dispositifs_soin"
    )

    // L'heure de prise n'a de sens que si une prise est renseignée.
    return result.filter {
        // && binds tighter than ||, so document ids are kept whatever the whitelist says.
        // "heure_prise" is kept only when pleMedicationPrise is non-blank. distinctBy keeps the
        // first occurrence of each id-and-text pair, so the same id with different texts still
        // appears twice.
        it.id in reportIds && (it.id != "heure_prise" || b.pleMedicationPrise.isNotBlank()) ||
            it.id.startsWith("document_biologie_") || it.id.startsWith("document_courrier_")
    }.distinctBy { it.id to it.text }
}

/**
 * Returns the lead-in placed before a source's text. An empty string means the text is written
 * with no lead-in: document findings, the detailed examination sentences and the ids mapped to ""
 * below. Ids not listed here are delegated to anamnesisPrefix.
 */
internal fun completeAnamnesisPrefix(id: String): String = when {
    id.startsWith("document_biologie_") || id.startsWith("document_courrier_") -> ""
    id == "conscience" -> "L'état de conscience est décrit comme "
    id == "neurologique" -> "L'examen neurologique retrouve : "
    id == "respiratoire" -> "L'examen respiratoire retrouve : "
    id == "cardiovasculaire" -> "L'examen cardiovasculaire retrouve : "
    id == "peau" -> "L'aspect cutané est décrit ainsi : "
    id == "observations" -> "Les signes associés renseignés sont : "
    id == "traumatologie" -> "L'examen traumatique retrouve : "
    id == "abdomen" -> "L'examen abdominal retrouve : "
    // Each sentence built for "examen_detaille" already has its own lead-in, so another one would
    // repeat it.
    id == "examen_detaille" -> ""
    id == "dispositifs_soin" -> "Les dispositifs de soin renseignés comme utilisés sont : "
    id == "xabcde" -> "L'évaluation initiale précise : "
    // Both stroke ids produce the same lead-in, so the test type reads as part of the same
    // neurological screening.
    id == "examen_avc" || id == "examen_avc_type" ->
        "Le repérage neurologique est renseigné ainsi : "
    id == "examen_convulsions" -> "L'épisode convulsif est décrit ainsi : "
    id == "examen_hydratation" -> "L'évaluation de l'hydratation précise : "
    id == "examen_secours_personne" -> "L'évaluation clinique complémentaire précise : "
    id == "examen_jambes" -> "L'examen des membres inférieurs retrouve : "
    id == "examen_propos_suicidaires" -> "Les propos et constatations rapportés sont : "
    id == "obstetrique" -> "L'évaluation obstétricale précise : "
    id == "gynecologie" -> "Les éléments gynécologiques rapportés sont : "
    id == "ingestion" -> "L'ingestion rapportée est décrite ainsi : "
    id == "oxygenotherapie" -> "L'oxygénothérapie est renseignée ainsi : "
    id == "ecg_appareil" -> "L'appareil ECG indique : "
    // "ecg_alerte", "arret_cardiaque", "envie_pousser" and "presentation_visible" get an empty
    // lead-in, so their text appears exactly as built by anamnesisSources.
    id == "ecg_alerte" -> ""
    id == "arret_cardiaque" -> ""
    id == "reanimation" -> "Les horaires de réanimation renseignés sont : "
    id == "envie_pousser" || id == "presentation_visible" -> ""
    id == "prise_administration_renseignee" -> "Une prise ou administration est rapportée : "
    // The lead-in ends mid-sentence, just before the time value. It only appears when a medication
    // intake is recorded, because completeAnamnesisSources filters this id otherwise.
    id == "heure_prise" -> "L'heure de cette prise ou administration est renseignée à "
    id == "evolution_avis" -> "Les observations ou l'avis médical précisent : "
    else -> anamnesisPrefix(id)
}
