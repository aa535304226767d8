/*
 * Turns clinical routes, alert and prompt data, and free text into navigation routes of the form
 * "examen:<theme>", and builds the list of follow-up questions for a bilan.
 * clinicalThemeIdFromRoute accepts only ids present in clinicalThemes. clinicalAlertRoute and
 * clinicalPromptRoute try that lookup first and keep other specific routes unchanged. For the
 * generic routes "examen" and "secours_personne" they fall back to keyword matching through
 * clinicalThemeFromText. adaptiveContextPrompts reads the bilan and the selected theme and emits a
 * question only where its condition holds, mostly when the field it asks about is still blank.
 */
package fr.jaldeza.app

import java.util.Locale

/**
 * Returns the theme id a route designates, or null when the route, after alias mapping and prefix
 * removal, names no entry of clinicalThemes. For example "examen:abdominal" becomes "abdomen",
 * "examen:neuro" becomes "neuro", and "allergies" becomes "allergy".
 */
fun clinicalThemeIdFromRoute(route: String): String? {
    // Aliases are matched on the whole route before the "examen:" prefix is removed, so only the
    // listed spellings are rewritten; "examen:allergies" is stripped to "allergies" and not
    // remapped.
    val normalized = when (route) {
        "allergies" -> "allergy"
        "gynecologie" -> "gyneco"
        "examen:abdominal", "abdominal" -> "abdomen"
        else -> route.removePrefix("examen:")
    }
    return normalized.takeIf { id -> clinicalThemes.any { it.id == id } }
}

/**
 * Guesses a theme id from free text by substring search on the normalized form. Branches are
 * tested in order and the first hit wins, so text containing both "infect" and "abdominal" yields
 * "infection". Returns null when no keyword matches.
 */
private fun clinicalThemeFromText(text: String): String? {
    val normalized = normalizedClinicalText(text)
    return when {
    normalized.contains("allerg") || normalized.contains("anaphyl") -> "allergy"
    normalized.contains("metabol") || normalized.contains("glycem") -> "metabolic"
    normalized.contains("infect") || normalized.contains("sepsis") || normalized.contains("fievre") -> "infection"
    normalized.contains("hydrat") -> "hydration"
    normalized.contains("nouveau-ne") || normalized.contains("nouveau ne") -> "newborn"
    normalized.contains("gyneco") || normalized.contains("pelvien") -> "gyneco"
    normalized.contains("malaise") || normalized.contains("syncope") || normalized.contains("palpitation") -> "malaise"
    normalized.contains("voies aeriennes") || normalized.contains("obstruction") -> "airway"
    normalized.contains("hemorragie exteriorisee") || normalized.contains("saignement") -> "bleeding"
    // "palp" also matches "palpitation", but that word is caught earlier by the malaise branch, so
    // only other "palp" text such as palpation reaches here.
    normalized.contains("palp") || normalized.contains("defense") || normalized.contains("contracture") ||
        normalized.contains("abdominal") || normalized.contains("digestif") || normalized.contains("vomissement") -> "abdomen"
    normalized.contains("brulure") -> "burn"
    normalized.contains("pediatr") || normalized.contains("enfant") || normalized.contains("fontanelle") -> "child"
    normalized.contains("circonstanc") || normalized.contains("monoxyde") -> "circumstance"
    normalized.contains("confusion") || normalized.contains("agitation") -> "behaviour"
    normalized.contains("oculaire") || normalized.contains("vision") -> "eye"
    normalized.contains("thoracique") || normalized.contains("coronar") -> "thoracique"
    normalized.contains("respirat") || normalized.contains("dyspnee") ||
        normalized.contains("bronch") || normalized.contains("embolie") -> "respiration"
    normalized.contains("cardiaque") || normalized.contains("circulat") -> "circulation"
    normalized.contains("cutan") || normalized.contains("hematolog") ||
        normalized.contains("paleur") || normalized.contains("conjonctiv") ||
        normalized.contains("urtic") || normalized.contains("purpura") || normalized.contains("allerg") -> "cutane"
    normalized.contains("neuro") || normalized.contains("mening") ||
        normalized.contains("cephalee") || normalized.contains("nuque") || normalized.contains("photophobie") -> "neuro"
    else -> null
}
}

/**
 * Resolves the screen an alert opens. "arret" is mapped before the theme lookup, to
 * "arret_cardiaque". A route naming a known theme becomes "examen:<id>", and any other route
 * except the two generic ones is returned as is. For "examen" or "secours_personne", the module
 * and title are joined with a space and scanned for keywords. Text whose normalized form contains
 * "brulure" and no earlier keyword gives "examen:burn", and with no match the plain "examen" route
 * is used.
 */
fun clinicalAlertRoute(alert: ClinicalVigilanceAlert): String = when {
    alert.route == "arret" -> "arret_cardiaque"
    clinicalThemeIdFromRoute(alert.route) != null -> "examen:${clinicalThemeIdFromRoute(alert.route)}"
    alert.route !in setOf("examen", "secours_personne") -> alert.route
    else -> clinicalThemeFromText(alert.module + " " + alert.title)?.let { "examen:$it" } ?: "examen"
}

/**
 * Uses the same resolution order as clinicalAlertRoute, without the "arret" case. For generic
 * routes the actionKey is checked first, by prefix or set membership, and the question text is
 * scanned only when no key rule applies. The chosen id is wrapped as "examen:<id>", and a null
 * result falls back to "examen". An actionKey starting with "sap_co_" thus gives
 * "examen:circumstance" whatever the question says.
 */
fun clinicalPromptRoute(prompt: ClinicalGuidancePrompt): String = when {
    clinicalThemeIdFromRoute(prompt.route) != null -> "examen:${clinicalThemeIdFromRoute(prompt.route)}"
    prompt.route !in setOf("examen", "secours_personne") -> prompt.route
    else -> when {
        prompt.actionKey.startsWith("hydration_") -> "hydration"
        prompt.actionKey.startsWith("sap_syncope_") -> "malaise"
        prompt.actionKey.startsWith("sap_airway_") -> "airway"
        prompt.actionKey.startsWith("sap_bleeding_") -> "bleeding"
        // Exact match only, unlike the neighbouring prefix rules.
        prompt.actionKey == "sap_repeated_vomiting" -> "abdomen"
        prompt.actionKey.startsWith("sap_child_") -> "child"
        prompt.actionKey.startsWith("sap_co_") -> "circumstance"
        prompt.actionKey.startsWith("cutaneous_") ||
            prompt.actionKey in setOf("vigilance_purpura", "conjunctival_pallor") -> "cutane"
        prompt.actionKey in setOf(
            "vigilance_neck_stiffness",
            "vigilance_photophobia",
            "vigilance_headache",
        ) -> "neuro"
        // These vigilance keys lead to the same "child" theme as the "sap_child_" prefix.
        prompt.actionKey in setOf(
            "vigilance_fontanelle",
            "vigilance_feeding",
            "vigilance_hypotonia",
            "vigilance_unusual_cry",
        ) -> "child"
        prompt.actionKey == "vigilance_dyspnea" -> "respiration"
        prompt.actionKey in setOf("vigilance_face_swelling", "vigilance_urticaria") -> "allergy"
        else -> clinicalThemeFromText(prompt.question)
    }?.let { "examen:$it" } ?: "examen"
}

/**
 * Builds follow-up questions in the order the add calls run: abbreviation and hydration checks
 * first, then history-driven checks, then one block per relevant theme. selectedTheme both narrows
 * the theme loop and serves as the default theme tag of each prompt.
 */
fun adaptiveContextPrompts(b: BilanData, selectedTheme: String?): List<ClinicalGuidancePrompt> {
    val prompts = mutableListOf<ClinicalGuidancePrompt>()
    // Local helper that appends a prompt only when condition is true. theme defaults to
    // selectedTheme and actionKey to an empty string; actionKey is the field clinicalPromptRoute
    // inspects for generic routes.
    fun add(
        condition: Boolean,
        question: String,
        hint: String,
        route: String,
        theme: String? = selectedTheme,
        actionKey: String = "",
    ) {
        if (condition) prompts += ClinicalGuidancePrompt(question, hint, route, actionKey, theme)
    }
    // Derived views of the bilan are computed once here and reused by the conditions below.
    val patient = buildClinicalPatientContext(b)
    val hydration = hydrationAssessment(b)
    val person = personRescueAssessment(b)
    val historyText = patient.historyText
    // Antecedents and PLE past history are normalized together, so the acronym lookup searches one
    // string.
    val antecedentsText = normalizedClinicalText(b.antecedents, b.plePasseMedical)
    // The motif text merges the reason, original event, chest pain type, respiratory findings and
    // malaise type. A keyword in any of them can therefore trigger the dyspnea, malaise or
    // bleeding checks.
    val motifText = normalizedClinicalText(
        b.motif,
        originalEventForSummary(b),
        b.douleurThoraciqueType,
        b.respiratoire,
        person.malaiseType,
    )

    // Keeps each listed acronym found non-negated in the antecedents. If "irc" and "pr" are found,
    // the question reads "Préciser les abréviations : IRC, PR". Locale.ROOT keeps the uppercasing
    // independent of the device locale.
    val acronymMentions = listOf("irc", "ir", "ivg", "pac", "pr").filter { acronym ->
        containsNonNegatedClinicalTerm(antecedentsText, acronym)
    }
    add(
        acronymMentions.isNotEmpty(),
        "Préciser les abréviations : ${acronymMentions.joinToString(", ").uppercase(Locale.ROOT)}",
        "Noter le libellé complet dans les antécédents. IRC peut notamment désigner une insuffisance rénale ou respiratoire ; aucun des deux sens n'est supposé.",
        "ple",
    )
    // Runs when hydration signals are relevant or hydration is the chosen theme. Its prompts are
    // tagged "hydration" even when they route to the neuro screen or to "constantes".
    if (hydrationSignals(b).relevant || selectedTheme == "hydration") {
        add(
            hydration.intake.isBlank(),
            "Le patient boit-il moins que d'habitude ?",
            "Préciser les apports habituels, leur diminution ou leur absence.",
            "examen:hydration",
            "hydration",
        )
        // Skipped if any urine source is filled: the hydration urine field, the child urine field,
        // or a urinary sign choice of "Urines rares" or "Absence d'urines".
        add(
            hydration.urine.isBlank() && person.urinesEnfant.isBlank() && splitChoices(person.signesUrinaires).none { it in setOf("Urines rares", "Absence d'urines") },
            "Les urines ou les couches mouillées ont-elles diminué ?",
            "Comparer à l'habitude et renseigner l'heure de la dernière miction si connue.",
            "examen:hydration",
            "hydration",
        )
        add(
            hydration.dryMouth.isBlank(),
            "La bouche ou les muqueuses sont-elles sèches à l'examen ?",
            "Renseigner uniquement ce qui est constaté ; ce signe isolé ne confirme pas une déshydratation.",
            "examen:hydration",
            "hydration",
            actionKey = "hydration_dry_mouth",
        )
        add(
            hydration.thirst.isBlank(),
            "Une soif inhabituelle est-elle rapportée ?",
            "L'absence de soif n'exclut pas une déshydratation chez la personne âgée.",
            "examen:hydration",
            "hydration",
            actionKey = "hydration_thirst",
        )
        add(
            hydration.lastDrink.isBlank(),
            "Quand et combien le patient a-t-il bu pour la dernière fois ?",
            "Distinguer mesure, estimation et information inconnue.",
            "examen:hydration",
            "hydration",
        )
        add(
            b.conscience.isBlank(),
            "Quel est l'état de conscience actuel ?",
            "Une modification doit être croisée avec les constantes et transmise rapidement.",
            "examen:neuro",
            "hydration",
        )
        // Risk comes from either the history terms or the listed diuretic names in the treatments.
        // It gates the fluid restriction question, so that question is asked only when one of
        // these terms is present and not negated.
        val hasRenalRisk = containsNonNegatedClinicalTerm(historyText, "insuffisance cardiaque", "maladie renale chronique", "insuffisance renale", "dialyse") || containsNonNegatedClinicalTerm(patient.treatmentText, "diuretique", "furosemide", "lasilix", "bumetanide", "burinex")
        add(
            hydration.fluidRestriction.isBlank() && hasRenalRisk,
            "Une restriction hydrique prescrite est-elle connue ?",
            "Vérifier l'ordonnance ou l'information disponible ; ne pas déduire de volume à administrer.",
            "examen:hydration",
            "hydration",
            actionKey = "hydration_restriction",
        )
        // Asked only when diabetes appears non-negated in the history and no glycemia is recorded.
        add(
            containsNonNegatedClinicalTerm(historyText, "diabete") && b.glycemie.isBlank(),
            "La glycémie du patient diabétique a-t-elle été mesurée ?",
            "Compléter la mesure sans déduire le type de diabète de son traitement.",
            "constantes",
            "hydration",
        )
    }
    // Dyspnea is detected in the merged motif text, not in the history.
    val dyspneaMentioned = containsNonNegatedClinicalTerm(motifText, "dyspnee", "essoufflement", "gene respiratoire")
    // Requires a COPD or asthma history and no mention yet of a usual saturation or home oxygen in
    // that same history.
    add(
        (dyspneaMentioned || selectedTheme == "respiration") && containsNonNegatedClinicalTerm(historyText, "bpco", "bronchopneumopathie chronique obstructive", "asthme") && !containsNonNegatedClinicalTerm(historyText, "saturation habituelle", "oxygene a domicile"),
        "La saturation habituelle et l'oxygène à domicile sont-ils connus ?",
        "Préciser le fonctionnement habituel et les traitements dans l'anamnèse.",
        "ple",
        "respiration",
    )
    // Needs a malaise context, one of the listed cardiac histories, and both treatment fields
    // blank; a treatment entered in either field suppresses the question.
    add(
        (selectedTheme == "malaise" || containsNonNegatedClinicalTerm(motifText, "malaise", "palpitations")) && containsNonNegatedClinicalTerm(historyText, "fibrillation atriale", "insuffisance cardiaque", "infarctus du myocarde") && b.pleTraitements.isBlank() && b.traitements.isBlank(),
        "Les traitements cardiaques et leur dernière prise sont-ils connus ?",
        "Consulter les éléments disponibles sans supposer qu'un traitement est pris.",
        "ple",
        "malaise",
    )
    // No theme argument is passed, so this prompt carries selectedTheme, which may be null.
    add(
        (selectedTheme in setOf("bleeding", "thoracique") || containsNonNegatedClinicalTerm(motifText, "saignement", "chute", "traumatisme")) && containsNonNegatedClinicalTerm(patient.treatmentText, "anticoagulant", "anticoagulant oral direct", "antiagregant plaquettaire") && b.pleMedicationHeure.isBlank(),
        "L'heure de dernière prise de l'anticoagulant ou de l'antiagrégant est-elle connue ?",
        "Noter la molécule et l'heure disponibles dans l'anamnèse.",
        "ple",
    )

    // With no selected theme, every distinct theme mentioned in the episode is checked. With one,
    // only that theme is checked, whatever the episode mentions.
    val relevantThemes = if (selectedTheme == null) {
        intelligenceEpisodeMentions(b).map { it.theme }.distinct()
    } else listOf(selectedTheme)
    // Themes without a branch fall to the else and add nothing.
    relevantThemes.forEach { theme ->
        when (theme) {
            "metabolic" -> {
                // Metabolic follow-ups ask separately for the glycemia and the last food intake,
                // each only when its own field is blank.
                add(b.glycemie.isBlank(), "La glycémie actuelle est-elle renseignée ?", "Compléter la valeur mesurée et son unité dans le bilan.", "examen:metabolic")
                add(b.pleDernierePrise.isBlank(), "La dernière prise alimentaire est-elle connue ?", "Préciser l'information disponible et son heure.", "examen:metabolic")
            }
            "infection" -> add(b.temperature.isBlank(), "La température actuelle est-elle renseignée ?", "Compléter la mesure disponible et les constatations, sans conclure à une infection.", "examen:infection")
            "allergy" -> {
                add(b.allergies.isBlank(), "Les allergies connues sont-elles précisées ?", "Noter les informations disponibles sans supposer une allergie connue.", "examen:allergy")
                add(b.pleEvenement.isBlank(), "Quelle exposition et quelle chronologie sont rapportées ?", "Décrire le début et l'évolution de l'épisode actuel.", "examen:allergy")
            }
            "newborn" -> add(person.nouveauNeRespiration.isBlank(), "Quelle est la respiration actuelle du nouveau-né ?", "Renseigner les constatations sans retarder les gestes du protocole.", "examen:newborn")
            "respiration" -> add(b.effortRespiratoire.isBlank(), "Quel effort respiratoire est observé ?", "Comparer aux constatations et aux constantes actuelles.", "examen:respiration")
            "circulation" -> add(b.pouls.isBlank(), "Le pouls et son rythme ont-ils été évalués ?", "Renseigner les constatations cardiovasculaires.", "examen:circulation")
            "malaise" -> add(person.recuperation.isBlank(), "Comment le patient a-t-il récupéré après le malaise ?", "Préciser récupération complète, incomplète ou inconnue.", "examen:malaise")
            "neuro" -> add(b.conscience.isBlank(), "Quel est l'état de conscience observé ?", "Compléter les constatations neurologiques.", "examen:neuro")
            "thoracique" -> add(b.douleurThoraciqueType.isBlank(), "Quels sont les caractères de la douleur thoracique ?", "Préciser type, irradiation et début sans préremplir de signe.", "examen:thoracique")
            "bleeding" -> add(person.hemorragieAbondance.isBlank(), "Quelle est l'abondance du saignement observé ?", "Une réponse inconnue reste inconnue.", "examen:bleeding")
            "abdomen" -> {
                add(b.abdominalPalpation.isBlank(), "Quel est le résultat de la palpation abdominale ?", "Renseigner la palpation réalisée et ses limites.", "examen:abdomen")
                add(person.abdomenLocalisation.isBlank(), "Où se situe la douleur digestive ou urinaire ?", "Renseigner les constatations et les signes associés.", "examen:abdomen")
            }
            "eye" -> add(person.oeilAtteinte.isBlank(), "Quelle atteinte de l'œil est constatée ou rapportée ?", "Préciser côté, vision et circonstances.", "examen:eye")
            "burn" -> add(person.brulureMecanisme.isBlank(), "Quel est le mécanisme de la brûlure ?", "Préciser les circonstances rapportées.", "examen:burn")
            "cutane" -> add(b.cutaneAspect.isBlank(), "Quel est l'aspect de la peau constaté ?", "Choisir les signes réellement observés.", "examen:cutane")
            "behaviour" -> add(person.confusionDebut.isBlank(), "Depuis quand le comportement est-il différent de l'habitude ?", "Rechercher l'état habituel et la chronologie auprès des témoins.", "examen:behaviour")
            "gyneco" -> {
                // Both gyneco checks are independent, so a filled symptom still leaves the
                // pregnancy question when that field is blank.
                add(b.gynecoSymptome.isBlank(), "Quel est le symptôme gynécologique principal ?", "Préciser les informations rapportées par la patiente.", "examen:gyneco")
                add(b.gynecoGrossessePossible.isBlank(), "Une grossesse est-elle possible ou connue ?", "Ne pas déduire la réponse de l'âge ou du seul motif.", "examen:gyneco")
            }
            "child" -> add(person.alimentationEnfant.isBlank(), "Les prises alimentaires ont-elles changé chez l'enfant ?", "Comparer aux prises habituelles et préciser les couches mouillées.", "examen:child")
            "circumstance" -> add(person.circonstance.isBlank(), "Quelle exposition ou circonstance est rapportée ?", "Renseigner les faits disponibles.", "examen:circumstance")
            "airway" -> add(person.obstruction.isBlank(), "Quel est l'état de l'obstruction constatée ?", "Préciser l'état actuel ; ne pas retarder les gestes urgents.", "examen:airway")
            "legEdema" -> {
                // The side question reads legEdemaValue with key "side". Then each (key, prompt)
                // pair of legEdemaQuestions adds its question when the stored value for that key
                // is blank.
                add(
                    legEdemaValue(b, "side").isBlank(),
                    "Quel côté est gonflé et depuis quand ?",
                    "Préciser la localisation, le début et l’évolution.",
                    "examen:legEdema",
                )
                legEdemaQuestions.forEach { (key, prompt) ->
                    add(
                        legEdemaValue(b, key).isBlank(),
                        prompt,
                        "Ouvrir le thème pour noter Oui, Non, Inconnu ou Non évaluable.",
                        "examen:legEdema",
                    )
                }
            }
            else -> Unit
        }
    }
    // Prompts come back in insertion order with no duplicate removal. With no selected theme, a
    // blank conscience field can yield both the hydration and the neuro question.
    return prompts
}
