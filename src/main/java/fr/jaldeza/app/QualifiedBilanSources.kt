/*
 * Builds the ordered list of clinical text sources for analysis from a bilan. Crew narrative
 * fields come first, then items from confirmed scanned documents, then fresh scanner sources, then
 * printed ECG values and messages. In every text, identity strings taken from the bilan are
 * replaced with "[identité retirée]". The shared counters `ocr` and `ecg` keep scanner and ECG ids
 * consecutive across confirmed and fresh sources.
 */
package fr.jaldeza.app

/**
 * Labels put in front of narrative texts; ids missing here are dropped, except surveillance
 * history entries.
 */
private val clinicalPletLabels = mapOf(
    "age" to "Âge",
    "sexe" to "Sexe",
    "motif" to "Motif",
    "circonstances" to "Événements",
    "conscience" to "Conscience",
    "neurologique" to "Examen neurologique",
    "respiratoire" to "Examen respiratoire",
    "cardiovasculaire" to "Examen cardiovasculaire",
    "observations" to "Observations",
    "evolution_avis" to "Évolution et avis rapporté",
    "douleur" to "Douleur"
)

fun qualifiedBilanSources(
    bilan: BilanData,
    snapshots: List<VitalSnapshot>,
    fresh: List<ClinicalAnalysisSource> = emptyList()
): List<ClinicalAnalysisSource> {
    // Identity values are trimmed, and blank or duplicate ones are dropped. The lookarounds in the
    // regex reject a match that has a letter or digit on either side, so an identity "Jean" is not
    // replaced inside "Jeanne"; case is ignored.
    val identities = listOfNotNull(
        bilan.nom, bilan.prenom, bilan.adresse, bilan.dateNaissance,
        bilan.telephone, bilan.numeroSecuriteSociale,
        bilan.personneAPrevenirNom, bilan.personneAPrevenirPrenom,
        bilan.personneAPrevenirTelephone
    ).map { it.trim() }.filter(String::isNotEmpty).distinct()
        .sortedByDescending(String::length)
    // Longest identities first, so a short one never cuts into a longer match.
    fun minimizeIdentities(text: String): String =
        identities.fold(text) { current, identity ->
            current.replace(
                Regex("(?<![\\p{L}\\p{N}])${Regex.escape(identity)}(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE),
                "[identité retirée]"
            )
        }
    val result = mutableListOf<ClinicalAnalysisSource>()
    // The index counts skipped sources too, so plet ids can have gaps: a kept third source becomes
    // "plet-3" even if the second was dropped.
    missionNarrativeSources(bilan, snapshots).forEachIndexed { index, source ->
        val label = clinicalPletLabels[source.id]
            ?: if (source.id.startsWith("historique_constantes_")) "Relevé de surveillance" else return@forEachIndexed
        // "circonstances" keeps its raw text and gets the plain id "plet"; every other kept source
        // is prefixed with its label.
        val original = if (source.id == "circonstances") source.text else "$label : ${source.text}"
        val analyzed = minimizeIdentities(original)
        // The last argument is true only for "circonstances", and only when minimization left the
        // text unchanged.
        result.add(
            ClinicalAnalysisSource(
                if (source.id == "circonstances") "plet" else "plet-${index + 1}", "manual", "crew",
                analyzed, source.id == "circonstances" && analyzed == original
            )
        )
    }
    // Shared with the fresh sources below, so two confirmed items and one fresh source give
    // scanner-1, scanner-2 and scanner-3.
    var ocr = 0
    // Keeps only documents that have a confirmation time, are not confirmed as source only, and
    // belong to this analysis; within them, only certain, non-blank items are kept.
    bilan.medicalDocuments.orEmpty()
        .filter { it.confirmedAt.isNotBlank() && it.sourceOnlyConfirmed != true && it.belongsToAnalysis(bilan) }
        .forEach { document ->
            document.items
                .filter { !it.uncertain && it.text.isNotBlank() }.forEach { item ->
                val category = if (item.category in medicationDocumentCategories)
                    "Prescription documentaire, prise actuelle non établie" else item.category.label
                // A non-blank documentDate is added in parentheses after the category. Medication
                // categories get a fixed label in place of their own.
                val date = document.documentDate.ifBlank { null }?.let { " ($it)" }.orEmpty()
                result.add(
                    ClinicalAnalysisSource(
                        "scanner-${++ocr}", "document", "unknown",
                        minimizeIdentities("$category$date : ${item.dossierText()}")
                    )
                )
            }
        }
    // Fresh scanner sources from documents are renumbered and minimized again; event narratives
    // are excluded.
    result.addAll(fresh.filter { it.id.startsWith("scanner-") && it.origin == "document" && !it.isEventNarrative }
        .map { ClinicalAnalysisSource("scanner-${++ocr}", "document", "unknown", minimizeIdentities(it.text)) })
    if (ecgAcquisitionAllowed(false)) {
        var ecg = 0
        ecgDocumentReviews(bilan).forEach { review ->
            val currentSha = try { ecgSourceSha256(review.source.path) } catch (e: Exception) { null }
            val stillMatches = currentSha == review.source.sha256
            // Skips a review if the ECG file changed since it was reviewed, or if the patient
            // check reports a conflict.
            if (!stillMatches || ecgAnalysisPatientReview(review.sourceText, bilan) == ScannerPatientReview.CONFLICT) return@forEach
            review.values.forEach { value ->
                val qualifier = value.qualifier.ifBlank { null }?.let { " ($it)" }.orEmpty()
                result.add(ClinicalAnalysisSource("ecg-${++ecg}", "document", "unknown",
                    minimizeIdentities("Mesure imprimée sur l’ECG : ${value.field.label}$qualifier ${value.value} ${value.field.unit}")))
            }
            review.messages.forEach { message ->
                result.add(ClinicalAnalysisSource("ecg-${++ecg}", "document", "unknown",
                    minimizeIdentities("Commentaire imprimé par l’électrocardiographe, relu : ${message.text}")))
            }
        }
        // Fresh ECG sources continue the numbering after the reviewed values and messages.
        result.addAll(fresh.filter { it.id.startsWith("ecg-") && it.origin == "document" && !it.isEventNarrative }
            .map { ClinicalAnalysisSource("ecg-${++ecg}", "document", "unknown", minimizeIdentities(it.text)) })
    }
    return result
}
