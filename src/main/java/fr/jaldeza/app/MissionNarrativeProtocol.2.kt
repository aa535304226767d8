package fr.jaldeza.app

/**
 * Overloads add with a key: the value is trimmed, and null or blank values add nothing, so every
 * kept entry has text.
 */
private fun MutableList<MissionNarrativeSource>.add(
    key: String,
    value: String?
) {
    val normalized = value?.trim().orEmpty()
    if (normalized.isNotBlank()) {
        add(MissionNarrativeSource(id = key, text = normalized))
    }
}

private fun MutableList<MissionNarrativeSource>.addLabeledText(
    key: String,
    labeledValues: List<Pair<String, String>>
) {
    // One "label : value" line per non-blank value. If every value is blank, the text is empty and
    // no entry is added.
    val text = labeledValues
        .filter { (_, value) -> value.isNotBlank() }
        .joinToString("\n") { (label, value) -> "$label : $value" }
    add(key, text)
}

/**
 * Entries come out in call order. Each key appears at most once, except the indexed measure
 * history.
 */
fun missionNarrativeSources(
    data: BilanData,
    snapshots: List<VitalSnapshot> = emptyList()
): List<MissionNarrativeSource> =
    buildList {
        add("sexe", data.sexe)
        // The "Non renseigné" placeholder counts as no age, so no age entry is added.
        add("age", summaryPatientAge(data).takeUnless { it == "Non renseigné" })
        add("motif", data.motif)
        add("circonstances", data.pleEvenement)
        add("antecedents", scannerHistoryText(data))
        add("medicaments", scannerTreatmentsText(data))
        add("allergies", data.allergies)

        add("mode_de_vie", lifestyleReportText(data))
        addLabeledText("examen_avc", strokeReportFields(data))
        addLabeledText("examen_convulsions", convulsionReportFields(data))
        addLabeledText("examen_hydratation", hydrationReportFields(data))
        // Le score EVENDOL est exclu de l'examen de secours à personne.
        addLabeledText(
            "examen_secours_personne",
            personRescueReportFields(data).filter { it.first != "EVENDOL" }
        )
        addLabeledText("examen_jambes", legEdemaReportFields(data))
        addLabeledText("examen_propos_suicidaires", suicidalIdeationReportFields(data))
        add("conscience", data.conscience)
        add("neurologique", data.neurologique)
        add("respiratoire", data.respiratoire)
        add("cardiovasculaire", data.cardiovasculaire)
        add("peau", data.cutaneAspect)
        add("observations", data.signesVigilance)
        add("traumatologie", traumaTransmissionSummary(data))
        add("abdomen", data.abdominal)

        add("frequence_cardiaque", data.fc)
        add("pression_gauche", data.tension)
        add("pression_droite", data.tensionDroite)
        add("spo2_air_ambiant", data.spo2)
        add("spo2_sous_oxygene", saturationSousO2(data))
        add("debit_oxygene_l_min", debitO2LitresMinute(data))
        add("frequence_respiratoire", data.fr)
        add("temperature", data.temperature)
        add("glycemie", data.glycemie)
        add("glasgow", data.glasgow)
        add("douleur", data.douleur)
        add("hemocue", data.emoq)
        add("cetonemie", data.acetone)
        add("derniere_prise_alimentaire", data.pleDernierePrise)
        add("heure_debut_massage_cardiaque", data.heureDebutMassageCardiaque)
        add("prise_administration_renseignee", data.pleMedicationPrise)
        add("heure_prise", data.pleMedicationHeure)
        add("evolution_avis", data.observationsAvisMedical)

        add("destination", data.destination)
        add("position_transport", data.positionTransport)

        // Relevés triés par heure de mesure, ceux sans heure exploitable en dernier.
        missionReportMeasures(data, snapshots)
            .sortedWith(
                compareBy<VitalSnapshot> { reportMeasurementTime(it.recordedAt) == null }
                    .thenBy { reportMeasurementTime(it.recordedAt) }
            )
            .forEachIndexed { index, snapshot ->
                val constants = listOf(
                    "FC" to snapshot.fc,
                    "PA gauche" to snapshot.tension,
                    "PA droite" to snapshot.tensionDroite.orEmpty(),
                    "SpO2 air ambiant" to snapshot.spo2,
                    "SpO2 sous O2" to snapshot.spo2O2.orEmpty(),
                    "FR" to snapshot.fr,
                    "température" to snapshot.temperature,
                    "glycémie" to snapshot.glycemie,
                    "douleur" to snapshot.douleur,
                    "Glasgow" to snapshot.glasgow.orEmpty(),
                    "Hémocue" to snapshot.hemocue,
                    "Cétonémie" to snapshot.cetonemie
                )
                    .filter { (_, value) -> value.isNotBlank() }
                    .joinToString(" ; ") { (label, value) -> "$label $value" }
                // The suffix is the position after sorting, so a skipped empty reading leaves a
                // gap, e.g. _0 then _2. The sort is stable: readings with equal or missing times
                // keep their input order.
                if (constants.isNotBlank()) {
                    add(
                        "historique_constantes_$index",
                        "Relevé horodaté ${snapshot.recordedAt} : $constants"
                    )
                }
            }

        // Médicaments issus des documents médicaux, préfixés par le type de
        // document ; ils n'établissent pas la prise actuelle.
        val medicationDocuments = data.medicalDocuments.orEmpty().flatMap { document ->
            document.items
                .filter { it.category == MedicalDocumentCategory.MEDICATION }
                .map { item -> "${document.documentType} : ${item.dossierText()}" }
        }
        // This key is present only when at least one document lists a medication item.
        if (medicationDocuments.isNotEmpty()) {
            add(
                "medicaments_documentaires_prise_actuelle_non_etablie",
                medicationDocuments.joinToString("\n")
            )
        }
    }
