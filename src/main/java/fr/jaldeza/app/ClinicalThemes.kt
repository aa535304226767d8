/*
 * Describes the clinical hub's theme sections as data, and reads their answers back. Each
 * ThemeField holds a read and a write lambda over BilanData. A field either copies a named bilan
 * property or goes through a "theme.key" entry of clinicalThemeAnswers. hydrationAssessment,
 * PersonRescueAssessment and legEdemaValue read those same composed keys, so a key has to match
 * between the section list and its reader. The focused questionnaires store nothing apart:
 * focusedPathologyDraft turns their answers into lines, and appendFocusedPathology adds those
 * lines to the event text only if the dossier still matches the snapshot the draft was built from.
 */
package fr.jaldeza.app

/**
 * One question of a theme section: a bilan field, or an answer kept in clinicalThemeAnswers.
 * With options it is answered by a choice, otherwise typed.
 */
internal class ThemeField(
    val label: String,
    val options: List<String> = emptyList(),
    val read: (BilanData) -> String,
    val write: (BilanData, String) -> BilanData,
)

/** A section of the clinical hub, opened as "examen:<id>". */
internal class ClinicalTheme(val id: String, val title: String, val fields: List<ThemeField>)

/**
 * The key is the prefix and the key joined by a dot, so theme "hydration" with key "thirst" reads
 * "hydration.thirst". A null map and an absent key both give "", which reads the same as an
 * unanswered question.
 */
fun themeAnswer(b: BilanData, theme: String, key: String): String =
    b.clinicalThemeAnswers?.get("$theme.$key").orEmpty()

/** A cleared answer is removed, so "not asked" and "answered" never look alike. */
fun BilanData.withThemeAnswer(theme: String, key: String, value: String): BilanData =
    copy(clinicalThemeAnswers = (clinicalThemeAnswers.orEmpty() + ("$theme.$key" to value)).filterValues { it.isNotEmpty() })

/**
 * Read and write share one composed key, so the prefix and key given here must be the ones the
 * readers below ask for. Renaming a key in only one place leaves the stored answer unread.
 */
private fun answer(theme: String, key: String, label: String, options: List<String> = emptyList()) =
    ThemeField(label, options, { themeAnswer(it, theme, key) }, { b, value -> b.withThemeAnswer(theme, key, value) })

/**
 * Options come last, unlike in ThemeField, so most calls can leave them out and end with the two
 * lambdas.
 */
private fun field(label: String, read: (BilanData) -> String, write: (BilanData, String) -> BilanData, options: List<String> = emptyList()) =
    ThemeField(label, options, read, write)

// Person-rescue answers (malaise, bleeding, burns…) share one prefix: the review code reads them together.
private const val PERSON = "personne"
/**
 * The chosen label itself is what gets stored, so code comparing these answers must use these
 * exact strings.
 */
private val yesNoUnknown = listOf("Oui", "Non", "Inconnu", "Non évaluable")

/**
 * linkedMapOf keeps insertion order, so the leg edema section lists the questions in this order.
 * Each key is stored as "legEdema.<key>" and read back with legEdemaValue.
 */
val legEdemaQuestions: Map<String, String> = linkedMapOf(
    "pain" to "Douleur du mollet ou de la jambe ?",
    "redness" to "Rougeur ou chaleur locale ?",
    "breathing" to "Essoufflement ou douleur thoracique associés ?",
    "immobilisation" to "Alitement, plâtre, long voyage ou chirurgie récents ?",
    "history" to "Antécédent de phlébite ou d'embolie pulmonaire ?",
    "cancer" to "Cancer en cours de traitement ?",
    "hormones" to "Contraception ou traitement hormonal ?",
    "anticoagulants" to "Traitement anticoagulant en cours ?",
    "cardiacRenal" to "Insuffisance cardiaque ou rénale connue ?",
)

/**
 * Uses the same prefix as the answer("legEdema", …) fields of the section list, and gives "" when
 * the question is unanswered.
 */
fun legEdemaValue(b: BilanData, key: String): String = themeAnswer(b, "legEdema", key)

/**
 * The prefix passed to answer, not the section id, decides where a value lives. Abdomen, malaise,
 * bleeding, airway, burn, eye, behaviour, child, newborn and circumstance all store under PERSON,
 * while hydration and legEdema store under their own id. The vigilance alerts route to
 * "examen:respiration", "examen:thoracique", "examen:neuro", "examen:allergy" and
 * "examen:bleeding", so renaming one of those ids breaks the route.
 */
internal val clinicalThemes: List<ClinicalTheme> = listOf(
    ClinicalTheme("neuro", "Neurologie", listOf(
        field("Conscience", { it.conscience }, { b, v -> b.copy(conscience = v) }, listOf("Alerte", "Réagit à la voix", "Réagit à la douleur", "Aucune réaction")),
        field("Orientation", { it.orientation }, { b, v -> b.copy(orientation = v) }),
        field("Pupilles", { it.pupilles }, { b, v -> b.copy(pupilles = v) }),
        field("Motricité", { it.motricite }, { b, v -> b.copy(motricite = v) }),
        field("Sensibilité", { it.sensibilite }, { b, v -> b.copy(sensibilite = v) }),
        field("Examen neurologique", { it.neurologique }, { b, v -> b.copy(neurologique = v) }),
    )),
    ClinicalTheme("respiration", "Respiration", listOf(
        field("Examen respiratoire", { it.respiratoire }, { b, v -> b.copy(respiratoire = v) }),
        field("Amplitude", { it.amplitudeRespiratoire }, { b, v -> b.copy(amplitudeRespiratoire = v) }),
        field("Rythme", { it.rythmeRespiratoire }, { b, v -> b.copy(rythmeRespiratoire = v) }),
        field("Bruits respiratoires", { it.bruitsRespiratoires }, { b, v -> b.copy(bruitsRespiratoires = v) }),
        field("Effort respiratoire", { it.effortRespiratoire }, { b, v -> b.copy(effortRespiratoire = v) }, listOf("Absent", "Modéré", "Important")),
    )),
    ClinicalTheme("circulation", "Circulation", listOf(
        field("Examen cardiovasculaire", { it.cardiovasculaire }, { b, v -> b.copy(cardiovasculaire = v) }),
        field("Pouls", { it.pouls }, { b, v -> b.copy(pouls = v) }),
        field("Rythme cardiaque", { it.rythmeCardiaque }, { b, v -> b.copy(rythmeCardiaque = v) }),
        field("Perfusion", { it.perfusion }, { b, v -> b.copy(perfusion = v) }),
    )),
    ClinicalTheme("thoracique", "Douleur thoracique", listOf(
        field("Localisation", { it.douleurThoraciqueCote }, { b, v -> b.copy(douleurThoraciqueCote = v) }),
        field("Type de douleur", { it.douleurThoraciqueType }, { b, v -> b.copy(douleurThoraciqueType = v) }),
        field("Irradiation", { it.douleurThoraciqueIrradiation }, { b, v -> b.copy(douleurThoraciqueIrradiation = v) }),
        field("Déclenchement", { it.douleurThoraciqueDeclenchement }, { b, v -> b.copy(douleurThoraciqueDeclenchement = v) }),
        field("Durée", { it.douleurThoraciqueDuree }, { b, v -> b.copy(douleurThoraciqueDuree = v) }),
        field("Autres éléments", { it.douleurThoraciqueAutre }, { b, v -> b.copy(douleurThoraciqueAutre = v) }),
    )),
    ClinicalTheme("abdomen", "Abdomen / urinaire", listOf(
        field("Examen abdominal", { it.abdominal }, { b, v -> b.copy(abdominal = v) }),
        field("Douleur abdominale", { it.abdominalDouleur }, { b, v -> b.copy(abdominalDouleur = v) }),
        field("Palpation", { it.abdominalPalpation }, { b, v -> b.copy(abdominalPalpation = v) }),
        answer(PERSON, "abdomenLocalisation", "Localisation de la douleur"),
        answer(PERSON, "abdomenDebut", "Début de la douleur"),
        answer(PERSON, "signesUrinaires", "Signes urinaires (séparés par des virgules)"),
    )),
    ClinicalTheme("cutane", "Peau", listOf(
        field("Aspect cutané", { it.cutaneAspect }, { b, v -> b.copy(cutaneAspect = v) }),
        field("Examen cutané", { it.cutane }, { b, v -> b.copy(cutane = v) }),
    )),
    ClinicalTheme("allergy", "Allergie", listOf(
        field("Allergies connues", { it.allergies }, { b, v -> b.copy(allergies = v) }),
        field("Signes de vigilance", { it.signesVigilance }, { b, v -> b.copy(signesVigilance = v) }),
    )),
    ClinicalTheme("metabolic", "Métabolique / glycémie", listOf(
        field("Glycémie", { it.glycemie }, { b, v -> b.copy(glycemie = v) }),
        field("Dernière prise alimentaire", { it.pleDernierePrise }, { b, v -> b.copy(pleDernierePrise = v) }),
    )),
    ClinicalTheme("infection", "Fièvre / infection", listOf(
        field("Température", { it.temperature }, { b, v -> b.copy(temperature = v) }),
    )),
    ClinicalTheme("hydration", "Hydratation", listOf(
        answer("hydration", "intake", "Apports hydriques par rapport à l'habitude"),
        answer("hydration", "urine", "Urines / couches mouillées"),
        answer("hydration", "dryMouth", "Bouche ou muqueuses sèches", yesNoUnknown),
        answer("hydration", "thirst", "Soif inhabituelle", yesNoUnknown),
        answer("hydration", "lastDrink", "Dernière boisson (heure, quantité)"),
        answer("hydration", "fluidRestriction", "Restriction hydrique prescrite", yesNoUnknown),
    )),
    ClinicalTheme("malaise", "Malaise", listOf(
        answer(PERSON, "malaiseType", "Type de malaise"),
        answer(PERSON, "recuperation", "Récupération", listOf("Complète", "Incomplète", "Inconnue")),
        answer(PERSON, "observationsMalaise", "Observations"),
    )),
    ClinicalTheme("bleeding", "Hémorragie extériorisée", listOf(
        answer(PERSON, "hemorragieAbondance", "Abondance", listOf("Faible", "Modérée", "Abondante", "Inconnue")),
        answer(PERSON, "heureDebutHemorragie", "Heure de début"),
    )),
    ClinicalTheme("airway", "Voies aériennes", listOf(answer(PERSON, "obstruction", "Obstruction constatée"))),
    ClinicalTheme("burn", "Brûlure", listOf(
        answer(PERSON, "brulureMecanisme", "Mécanisme"),
        answer(PERSON, "heureBrulure", "Heure de la brûlure"),
    )),
    ClinicalTheme("eye", "Œil", listOf(answer(PERSON, "oeilAtteinte", "Atteinte de l'œil"))),
    ClinicalTheme("behaviour", "Comportement / confusion", listOf(answer(PERSON, "confusionDebut", "Début du changement de comportement"))),
    ClinicalTheme("child", "Enfant", listOf(
        answer(PERSON, "alimentationEnfant", "Alimentation par rapport à l'habitude"),
        answer(PERSON, "urinesEnfant", "Couches mouillées / urines"),
    )),
    ClinicalTheme("newborn", "Nouveau-né", listOf(answer(PERSON, "nouveauNeRespiration", "Respiration du nouveau-né"))),
    ClinicalTheme("circumstance", "Circonstances / exposition", listOf(answer(PERSON, "circonstance", "Exposition ou circonstance rapportée"))),
    ClinicalTheme("gyneco", "Gynécologie", listOf(
        field("Symptôme principal", { it.gynecoSymptome }, { b, v -> b.copy(gynecoSymptome = v) }),
        field("Dernières règles", { it.gynecoDernieresRegles }, { b, v -> b.copy(gynecoDernieresRegles = v) }),
        field("Grossesse possible", { it.gynecoGrossessePossible }, { b, v -> b.copy(gynecoGrossessePossible = v) }, yesNoUnknown),
        field("Observations", { it.gynecoObservations }, { b, v -> b.copy(gynecoObservations = v) }),
    )),
    ClinicalTheme("legEdema", "Jambes gonflées", listOf(answer("legEdema", "side", "Côté gonflé et début")) +
        legEdemaQuestions.map { (key, question) -> answer("legEdema", key, question, yesNoUnknown) }),
)

/**
 * Holds the six raw hydration answers as typed or chosen; each one is "" when unanswered.
 */
class HydrationAssessment(
    val intake: String,
    val urine: String,
    val dryMouth: String,
    val thirst: String,
    val lastDrink: String,
    val fluidRestriction: String,
)

/**
 * Reads the six keys of the hydration section through themeAnswer at call time; later copies of
 * the bilan are not seen.
 */
fun hydrationAssessment(b: BilanData): HydrationAssessment {
    // Fixes the "hydration" prefix; the keys passed to it must match the answer("hydration", …)
    // entries of clinicalThemes.
    fun value(key: String) = themeAnswer(b, "hydration", key)
    // The arguments are positional and all of type String, so swapping two would compile and
    // silently mislabel the answers.
    return HydrationAssessment(value("intake"), value("urine"), value("dryMouth"), value("thirst"), value("lastDrink"), value("fluidRestriction"))
}

/**
 * A single flag: hydrationSignals sets it when a hydration answer already exists, or when the
 * episode text affirms a loss or intake term.
 */
class HydrationSignals(val relevant: Boolean)

/** Hydration questions are worth asking once the episode speaks of losses or poor intake. */
fun hydrationSignals(b: BilanData): HydrationSignals = HydrationSignals(
    b.clinicalThemeAnswers.orEmpty().keys.any { it.startsWith("hydration.") } ||
        containsNonNegatedClinicalTerm(
            normalizedClinicalText(b.motif, originalEventForSummary(b), b.abdominal),
            "vomissement", "vomissements", "diarrhee", "diarrhees", "deshydratation", "ne boit plus", "boit peu", "canicule",
        )
)

/**
 * Each getter reads "personne.<name>" from the bilan captured here at every access. The property
 * names equal the stored keys, for example hemorragieAbondance reads
 * "personne.hemorragieAbondance". Since every edit makes a new BilanData copy, an instance
 * reflects only the bilan it was built with.
 */
class PersonRescueAssessment(private val b: BilanData) {
    // Keys must match the answer(PERSON, …) fields of clinicalThemes; an unanswered key gives "".
    private fun value(key: String) = themeAnswer(b, PERSON, key)
    val malaiseType get() = value("malaiseType")
    val recuperation get() = value("recuperation")
    val observationsMalaise get() = value("observationsMalaise")
    val hemorragieAbondance get() = value("hemorragieAbondance")
    val heureDebutHemorragie get() = value("heureDebutHemorragie")
    val abdomenLocalisation get() = value("abdomenLocalisation")
    val abdomenDebut get() = value("abdomenDebut")
    val signesUrinaires get() = value("signesUrinaires")
    val urinesEnfant get() = value("urinesEnfant")
    val alimentationEnfant get() = value("alimentationEnfant")
    val nouveauNeRespiration get() = value("nouveauNeRespiration")
    val oeilAtteinte get() = value("oeilAtteinte")
    val brulureMecanisme get() = value("brulureMecanisme")
    val heureBrulure get() = value("heureBrulure")
    val confusionDebut get() = value("confusionDebut")
    val circonstance get() = value("circonstance")
    val obstruction get() = value("obstruction")
}

/**
 * baseVigilanceAlerts calls this to read hemorragieAbondance; nothing is computed when the object
 * is built.
 */
fun personRescueAssessment(b: BilanData): PersonRescueAssessment = PersonRescueAssessment(b)

class ClinicalPatientContext(val historyText: String, val treatmentText: String)

/** History and treatments, normalized for the lexicons of the guidance rules. */
fun buildClinicalPatientContext(b: BilanData): ClinicalPatientContext = ClinicalPatientContext(
    normalizedClinicalText(b.antecedents, b.plePasseMedical),
    normalizedClinicalText(b.traitements, b.pleTraitements, b.pleMedicationPrise),
)

/** The items of a typed list ("a, b; c"). */
fun splitChoices(text: String): List<String> = text.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

// ---- Focused questionnaires: answers become a paragraph of the event, nothing is stored apart. ----

data class FocusedPathologyQuestion(val id: String, val label: String)

/**
 * Passed as the fourth argument of each of the three questionnaires below.
 */
private const val AMELI_HEALTH = "https://www.ameli.fr/assure/sante"

/**
 * Each questionnaire's id is matched against the theme argument of focusedPathologyDraft. Its
 * question ids are the keys expected in the answers map. The ids "infection", "behaviour" and
 * "eye" are also section ids in clinicalThemes.
 */
val focusedPathologies: List<FocusedPathology> = listOf(
    FocusedPathology("infection", "Fièvre — recueil ciblé", "Recueil fièvre", AMELI_HEALTH, listOf(
        FocusedPathologyQuestion("onset", "Début de la fièvre et température la plus haute"),
        FocusedPathologyQuestion("antipyretic", "Antipyrétique pris (nom, heure)"),
        FocusedPathologyQuestion("chills", "Frissons"),
        FocusedPathologyQuestion("signs", "Signes associés (toux, brûlures urinaires, éruption, raideur de nuque)"),
        FocusedPathologyQuestion("exposure", "Voyage récent ou entourage malade"),
    )),
    FocusedPathology("behaviour", "Confusion — recueil ciblé", "Recueil confusion", AMELI_HEALTH, listOf(
        FocusedPathologyQuestion("usual", "État habituel selon l'entourage"),
        FocusedPathologyQuestion("onset", "Début et évolution du changement"),
        FocusedPathologyQuestion("fall", "Chute ou choc à la tête"),
        FocusedPathologyQuestion("medication", "Médicament nouveau ou modifié"),
        FocusedPathologyQuestion("intake", "Alcool, toxiques ou hypoglycémie possible"),
    )),
    FocusedPathology("eye", "Œil — recueil ciblé", "Recueil œil", AMELI_HEALTH, listOf(
        FocusedPathologyQuestion("side", "Côté atteint"),
        FocusedPathologyQuestion("vision", "Baisse de vision"),
        FocusedPathologyQuestion("mechanism", "Mécanisme (projection, produit, choc)"),
        FocusedPathologyQuestion("washing", "Lavage déjà réalisé"),
    )),
)

/** The answered questions as lines under the report title; blank when nothing is answered. */
fun focusedPathologyDraft(theme: String, answers: Map<String, String>): String {
    // An unknown theme gives "", the same result as a questionnaire with nothing answered.
    val pathology = focusedPathologies.firstOrNull { it.id == theme } ?: return ""
    // Lines follow the order of the questions, not the order of the map. Keys that are not
    // question ids are ignored, and whitespace-only answers count as unanswered. For example, for
    // "infection", {"chills" to " Oui ", "side" to "x"} gives the single line "- Frissons : Oui".
    val lines = pathology.questions.mapNotNull { question ->
        answers[question.id]?.trim()?.takeIf { it.isNotEmpty() }?.let { "- ${question.label} : $it" }
    }
    // With at least one line, the result is "<reportTitle> :" followed by the answer lines, joined
    // with "\n".
    return if (lines.isEmpty()) "" else (listOf("${pathology.reportTitle} :") + lines).joinToString("\n")
}

/**
 * The event with the reviewed draft added, or null when the dossier or the event changed since
 * the review: the crew must read a fresh proposal.
 */
fun appendFocusedPathology(current: BilanData, source: BilanData, draft: String): BilanData? {
    // Compares the mission id and the event text with the snapshot the draft was reviewed on. Any
    // difference, including an edit of the event in the meantime, returns null and adds nothing.
    if (current.missionTrackingId != source.missionTrackingId || current.pleEvenement != source.pleEvenement) return null
    // After the check above, current's event equals source's, so the lines are added to the text
    // the crew reviewed.
    return current.copy(pleEvenement = appendSynthesisLines(current.pleEvenement, draft.lines()))
}
