/*
 * Turns a BilanData into titled blocks of "label : value" lines, in the order the synthesis screen
 * and the PDF show them. Each block gathers its lines through line, which drops blank values, and
 * block returns null when nothing was gathered, so a section with nothing recorded disappears
 * instead of printing an empty heading. bilanSynthesisBlocks joins the mission, patient, clinical
 * and outcome blocks and drops those nulls with listOfNotNull and filterNotNull. The
 * administrative flag is the one switch between the full version and the clinical-only one. Values
 * are trimmed but otherwise printed exactly as stored.
 */
package fr.jaldeza.app

/** One heading of the synthesis and its "label : value" lines. */
data class SynthesisBlock(val title: String, val lines: List<String>)

/**
 * A null, empty or whitespace-only value adds nothing; otherwise the trimmed value is added, so
 * line("FC", " 88 ") adds "FC : 88".
 */
private fun MutableList<String>.line(label: String, value: String?) {
    // Blank fields are left out: the synthesis and the PDF show what was recorded, not the form.
    val text = value?.trim().orEmpty()
    if (text.isNotEmpty()) add("$label : $text")
}

/**
 * Runs fill on a fresh list and returns null when that list stays empty, which is how callers drop
 * a section with no recorded value.
 */
private fun block(title: String, fill: MutableList<String>.() -> Unit): SynthesisBlock? =
    mutableListOf<String>().apply(fill).takeIf { it.isNotEmpty() }?.let { SynthesisBlock(title, it) }

/** The patient's identity as the lists and titles show it. */
fun bilanPatientLabel(b: BilanData): String =
    listOf(b.nom.trim().uppercase(), b.prenom.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        .ifEmpty { "Patient non identifié" }

/**
 * The contact line joins name, first name and phone with spaces, skipping blank parts; with all
 * three blank the joined text is empty and line leaves it out.
 */
private fun identityBlock(b: BilanData) = block("Patient") {
    line("Nom", b.nom); line("Prénom", b.prenom); line("Date de naissance", b.dateNaissance); line("Sexe", b.sexe)
    line("Adresse", b.adresse); line("Téléphone", b.telephone); line("N° sécurité sociale", b.numeroSecuriteSociale)
    line("Personne à prévenir", listOf(b.personneAPrevenirNom, b.personneAPrevenirPrenom, b.personneAPrevenirTelephone)
        .filter { it.isNotBlank() }.joinToString(" "))
}

/**
 * The list may hold nulls for empty sections; bilanSynthesisBlocks filters them, and the order
 * written here is the display order.
 */
private fun clinicalBlocks(b: BilanData) = listOf(
    block("Circonstances et antécédents") {
        // The first "Motif" line in this block reads b.motif; the oxygen block below has its own
        // "Motif" line.
        line("Motif", b.motif); line("Événement", b.pleEvenement); line("Passé médical", b.plePasseMedical)
        line("Antécédents", b.antecedents); line("Allergies", b.allergies)
        // Both treatment fields are shown once each, and distinct removes an exact repeat:
        // "aspirine" in both gives "aspirine". The fields are not trimmed before distinct, so
        // "aspirine " and "aspirine" would both appear, joined by " ; ".
        line("Traitements", listOf(b.pleTraitements, b.traitements).filter { it.isNotBlank() }.distinct().joinToString(" ; "))
        line("Prise médicamenteuse", b.pleMedicationPrise); line("Heure de prise", b.pleMedicationHeure)
        line("Dernière prise alimentaire", b.pleDernierePrise)
    },
    block("Constantes") {
        // "PA gauche" reads b.tension and "PA droite" reads b.tensionDroite.
        line("FC", b.fc); line("PA gauche", b.tension); line("PA droite", b.tensionDroite); line("SpO2", b.spo2)
        line("FR", b.fr); line("Température", b.temperature); line("Glycémie", b.glycemie); line("Glasgow", b.glasgow)
        line("Douleur", b.douleur); line("Hémocue", b.emoq); line("Cétonémie", b.acetone)
    },
    block("Examen") {
        line("Conscience", b.conscience); line("Neurologique", b.neurologique); line("Orientation", b.orientation)
        line("Pupilles", b.pupilles); line("Motricité", b.motricite); line("Sensibilité", b.sensibilite)
        line("Test AVC", b.avcTest); line("Début des signes AVC", b.avcHeureDebut)
        // With no convulsion record the safe call yields null, and line drops it like a blank
        // value.
        line("Convulsion, début", b.convulsion?.heureDebut)
        line("Respiratoire", b.respiratoire); line("Amplitude", b.amplitudeRespiratoire); line("Rythme respiratoire", b.rythmeRespiratoire)
        line("Bruits respiratoires", b.bruitsRespiratoires); line("Effort respiratoire", b.effortRespiratoire)
        line("Cardiovasculaire", b.cardiovasculaire); line("Pouls", b.pouls); line("Rythme cardiaque", b.rythmeCardiaque)
        line("Perfusion", b.perfusion); line("Début du massage cardiaque", b.heureDebutMassageCardiaque)
        // Only the filled parts of the chest pain description are kept, joined with ", "; with
        // none filled the line is dropped.
        line("Douleur thoracique", listOf(b.douleurThoraciqueCote, b.douleurThoraciqueType, b.douleurThoraciqueIrradiation,
            b.douleurThoraciqueDeclenchement, b.douleurThoraciqueDuree, b.douleurThoraciqueAutre).filter { it.isNotBlank() }.joinToString(", "))
        line("Abdominal", b.abdominal); line("Douleur abdominale", b.abdominalDouleur); line("Palpation", b.abdominalPalpation)
        line("Locomoteur", b.locomoteur); line("Cutané", b.cutane); line("Aspect cutané", b.cutaneAspect)
        line("Signes de vigilance", b.signesVigilance)
    },
    block("Oxygénothérapie") {
        line("Oxygène", b.oxygenotherapieUtilisee); line("Dispositif", b.oxygenotherapieDispositif)
        line("Débit", b.oxygenotherapieDebit); line("Durée", b.oxygenotherapieDuree); line("Motif", b.oxygenotherapieMotif)
    },
    block("ECG") {
        // Maker, model and serial number share one line, separated by spaces, blanks skipped.
        line("Réalisation", b.ecgRealisationPossible); line("Fréquence (appareil)", b.ecgFrequenceAppareil)
        line("Rythme (appareil)", b.ecgRythmeAppareil); line("Conclusion (appareil)", b.ecgConclusionAppareil)
        line("Appareil", listOf(b.ecgAppareilFabricant, b.ecgAppareilModele, b.ecgAppareilNumeroSerie).filter { it.isNotBlank() }.joinToString(" "))
    },
    block("Obstétrique / gynécologie") {
        line("Terme", b.terme); line("SA", b.sa); line("Gestité / parité", b.grossessesParite)
        line("Contractions / 10 min", b.contractions10min); line("Durée du travail", b.dureeTravail)
        line("Premières contractions", b.heurePremieresContractions); line("Pertes des eaux", b.pertesEaux)
        line("Pertes de sang", b.pertesSang); line("Signes de prééclampsie", b.signesPreeclampsie)
        line("Symptôme", b.gynecoSymptome); line("Dernières règles", b.gynecoDernieresRegles)
        line("Grossesse possible", b.gynecoGrossessePossible); line("Observations", b.gynecoObservations)
    },
    block("Intoxication / TS") {
        line("Contexte", b.tsContexte); line("Mode", b.tsMode); line("Nombre de médicaments", b.tsNombreMedicaments)
        line("Dose estimée", b.tsDoseEstimee); line("Poids (kg)", b.tsPoidsPatientKg); line("Médicaments connus", b.tsMedicamentsConnus)
        // Presence and quantity of alcohol share one line; with both blank it is dropped.
        line("Alcool", listOf(b.tsAlcool, b.tsAlcoolQuantite).filter { it.isNotBlank() }.joinToString(", "))
        line("Autres substances", b.tsAutresSubstances); line("Heure présumée", b.tsHeurePresumee)
        line("Emballages disponibles", b.tsEmballagesDisponibles); line("Appel des secours", b.tsAppelSecours)
        line("Observations", b.tsObservations)
    },
    block("Matériel") {
        // Only flags set to true contribute their label, e.g. attelle and plan dur give "attelle,
        // plan dur"; with no flag set the text is empty, and since this is the block's only line
        // the whole "Matériel" block becomes null.
        line("Immobilisation", listOf(
            b.materielAttelle to "attelle", b.materielMID to "MID", b.materielCollierCervical to "collier cervical",
            b.materielPlanDur to "plan dur", b.materielMatelasImmobilisation to "matelas immobilisateur",
        ).filter { it.first }.joinToString(", ") { it.second })
    },
)

/** The outcome of the mission: transport, refusal or absence, and what the regulation said. */
private fun outcomeBlock(b: BilanData) = block("Transport et décision") {
    // The outcome block is built in both modes, so the SAMU summary also carries transport and
    // decision.
    line("Destination", b.destination); line("Position de transport", b.positionTransport)
    // The line appears only when the transmission flag is true: it shows the time when there is
    // one, else "oui". A time filled while the flag is false is not shown.
    if (b.transmissionRegulationSamu) line("Bilan transmis à la régulation", b.heureTransmissionRegulationSamu.ifBlank { "oui" })
    line("Évolution / avis médical", b.observationsAvisMedical)
    line("Refus de transport, régulation contactée", b.refusRegulationContactee)
    line("Refus de transport, heure régulation", b.refusHeureRegulation)
    line("Décharge de refus validée", b.refusDateHeureValidation)
    // Shown only while the absence is active; a null validation time prints "constat non validé".
    if (b.patientAbsentActif) line("Patient absent / plus sur place", b.patientAbsentDateHeureValidation ?: "constat non validé")
}

/**
 * The recorded bilan, section by section, in the order the synthesis screen and the PDF show it.
 * [administrative] false leaves out the mission, the identity (birth date and sex stay) and the
 * photo count: the SAMU factual summary carries the clinical facts only.
 */
fun bilanSynthesisBlocks(b: BilanData, administrative: Boolean = true): List<SynthesisBlock> = listOfNotNull(
    if (administrative) block("Mission") {
        // With administrative false the whole if yields null and listOfNotNull drops it, so the
        // SAMU version starts with the reduced patient block.
        line("Référence", b.missionTrackingId); line("Date", b.date); line("Équipage", b.equipage)
        line("Appel", b.heureAppel); line("Départ", b.heureDepartSite); line("Arrivée sur les lieux", b.heureArriveeSite)
        line("Prise en charge", b.heurePriseEnCharge); line("Départ des lieux", b.heureDepartDomicile)
        line("Arrivée à destination", b.heureArriveeHopital)
    } else null,
    if (administrative) identityBlock(b) else block("Patient") { line("Date de naissance", b.dateNaissance); line("Sexe", b.sexe) },
) + clinicalBlocks(b).filterNotNull() + listOfNotNull(
    outcomeBlock(b),
    if (administrative && b.photos.isNotEmpty()) SynthesisBlock("Pièces jointes", listOf("Photos et pages ECG : ${b.photos.size}")) else null,
)
