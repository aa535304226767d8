/*
 * Runs a fixed set of offline rules against a ClinicalCase and returns a versioned
 * MedicalAnalysisResult. Each RuleDefinition holds a lambda that reads the case's observations and
 * returns a ClinicalFinding or null. analyze picks which rules to apply from the feature flags,
 * runs them, tags each finding with its rule's group and drops duplicates. It then runs every
 * draft rule separately in shadow mode and keeps only the ids of the rules that fired. Finding ids
 * are SHA-256 prefixes of the rule id and its inputs, so the same data gives the same id on every
 * run.
 */
package fr.jaldeza.app.medicalengine

import java.security.MessageDigest
import java.time.Instant

/** Moteur pur Kotlin, sans accès réseau. */
object AmbuMedicalEngine {
    /**
     * Every finding built by finding() also carries this value as its ruleVersion, so
     * documentation findings report it instead of their RuleDefinition.ruleVersion.
     */
    const val ENGINE_VERSION = "1.0.0"
    const val KNOWLEDGE_BASE_VERSION = "2026.08.1"

    // The evaluators come before documentationRules: an object's properties are set in source
    // order, so an evaluator declared after the list would still be null when the list is built.

    /** A described pain with no score leaves the evolution after treatment unmeasurable. */
    private val painRuleEvaluator: (ClinicalCase) -> ClinicalFinding? = { cc ->
        if (cc.known("symptom.pain") == "present" && cc.known("vital.pain_score").isNullOrBlank()) {
            // Fires only when pain is recorded as "present" and the score is null or blank; any
            // score text, even a non-number, prevents the finding.
            finding(
                ruleId = "AB-DOC-PAIN-001",
                title = "Score de douleur à renseigner",
                explanation = "Une douleur est décrite sans score de douleur.",
                triggeredBy = ids(cc, "symptom.pain"),
                missingData = listOf("Score de douleur (EVA)")
            )
        } else null
    }

    /**
     * Follows the pain rule's pattern: oxygen marked "present" with a null or blank flow yields a
     * finding.
     */
    private val oxygenRuleEvaluator: (ClinicalCase) -> ClinicalFinding? = { cc ->
        if (cc.known("intervention.oxygen") == "present" && cc.known("intervention.oxygen_flow").isNullOrBlank()) {
            finding(
                ruleId = "AB-DOC-OXYGEN-001",
                title = "Débit d'oxygène à renseigner",
                explanation = "Une oxygénothérapie est notée sans débit.",
                triggeredBy = ids(cc, "intervention.oxygen"),
                missingData = listOf("Débit d'oxygène (L/min)")
            )
        } else null
    }

    private val ecgRuleEvaluator: (ClinicalCase) -> ClinicalFinding? = { cc ->
        if (cc.observation("document.ecg") != null && cc.known("document.ecg_time").isNullOrBlank()) {
            finding(
                ruleId = "AB-DOC-ECG-001",
                title = "Heure de l'ECG à renseigner",
                explanation = "Un ECG figure au dossier sans heure d'enregistrement.",
                triggeredBy = ids(cc, "document.ecg"),
                missingData = listOf("Heure de l'ECG")
            )
        } else null
    }

    /**
     * A data check, not a clinical threshold: a diastolic pressure that is not below the systolic
     * one can only be an inversion or a typing slip. Unreadable values are left alone.
     */
    private val bloodPressureRuleEvaluator: (ClinicalCase) -> ClinicalFinding? = { cc ->
        val systolic = cc.known("vital.sbp")?.toIntOrNull()
        val diastolic = cc.known("vital.dbp")?.toIntOrNull()
        if (systolic != null && diastolic != null && diastolic >= systolic) {
            // Example: sbp "80" and dbp "120" give 120 >= 80, which produces a finding. Equal
            // values such as 90 and 90 are flagged too. A value like "12,5" parses to null and is
            // skipped. No missingData is set.
            finding(
                ruleId = "AB-DATA-BP-001",
                title = "Pression artérielle à vérifier",
                explanation = "La pression diastolique ($diastolic) n'est pas inférieure à la systolique ($systolic) : inversion ou erreur de saisie ?",
                triggeredBy = ids(cc, "vital.sbp", "vital.dbp")
            )
        } else null
    }

    /**
     * All four rules are APPROVED and are applied together whenever documentationAssistant is on;
     * analyze never reads dependsOn.
     */
    private val documentationRules = listOf(
        RuleDefinition(
            id = "AB-DOC-PAIN-001",
            ruleVersion = "1.0.0",
            group = FeatureGroup.DOCUMENTATION_ASSISTANT,
            validationStatus = RuleValidationStatus.APPROVED,
            dependsOn = setOf("symptom.pain", "vital.pain_score"),
            evaluate = painRuleEvaluator
        ),
        RuleDefinition(
            id = "AB-DOC-OXYGEN-001",
            ruleVersion = "1.0.0",
            group = FeatureGroup.DOCUMENTATION_ASSISTANT,
            validationStatus = RuleValidationStatus.APPROVED,
            dependsOn = setOf("intervention.oxygen", "intervention.oxygen_flow"),
            evaluate = oxygenRuleEvaluator
        ),
        RuleDefinition(
            id = "AB-DOC-ECG-001",
            ruleVersion = "1.0.0",
            group = FeatureGroup.DOCUMENTATION_ASSISTANT,
            validationStatus = RuleValidationStatus.APPROVED,
            dependsOn = setOf("document.ecg", "document.ecg_time"),
            evaluate = ecgRuleEvaluator
        ),
        RuleDefinition(
            id = "AB-DATA-BP-001",
            ruleVersion = "1.0.0",
            group = FeatureGroup.DOCUMENTATION_ASSISTANT,
            validationStatus = RuleValidationStatus.APPROVED,
            dependsOn = setOf("vital.sbp", "vital.dbp"),
            evaluate = bloodPressureRuleEvaluator
        )
    )

    /**
     * Règles cliniques DRAFT : jamais appliquées, évaluées uniquement en shadow mode.
     */
    private val draftClinicalRules = listOf(
        RuleDefinition(
            id = "AB-MET-001",
            ruleVersion = "0.1.0",
            group = FeatureGroup.CLINICAL_DECISION_SUPPORT,
            validationStatus = RuleValidationStatus.DRAFT,
            dependsOn = setOf("history.diabetes", "symptom.malaise", "vital.glucose"),
            evaluate = { cc ->
                if (cc.known("history.diabetes") == "present" &&
                    cc.known("symptom.malaise") == "present" &&
                    cc.known("vital.glucose").isNullOrBlank()
                ) {
                    // This finding is built without finding(), so its id hashes the rule id with
                    // the case id instead of observation ids, and it carries version 0.1.0 and
                    // DRAFT status.
                    ClinicalFinding(
                        id = stableId("AB-MET-001", cc.id),
                        ruleId = "AB-MET-001",
                        ruleVersion = "0.1.0",
                        severity = FindingSeverity.VIGILANCE,
                        title = "Contexte métabolique à compléter",
                        explanation = "Règle clinique DRAFT exécutée uniquement en shadow mode.",
                        triggeredBy = ids(cc, "history.diabetes", "symptom.malaise"),
                        missingData = listOf("Glycémie"),
                        validationStatus = RuleValidationStatus.DRAFT
                    )
                } else null
            }
        )
    )

    fun analyze(
        clinicalCase: ClinicalCase,
        flags: MedicalFeatureFlags = MedicalFeatureFlags()
    ): MedicalAnalysisResult {
        // Every step runs inside this try, so an exception from any evaluator discards all
        // findings, including those already computed.
        return try {
            val selected = buildList {
                if (flags.documentationAssistant) addAll(documentationRules)
                if (flags.clinicalDecisionSupport) {
                    // Only draft entries marked APPROVED join the applied set; a rule still marked
                    // DRAFT is reached only through the shadow evaluation below.
                    addAll(draftClinicalRules.filter { it.validationStatus == RuleValidationStatus.APPROVED })
                }
            }
            // copy overwrites featureGroup with the rule's group. distinctBy keeps the first
            // finding for each pair of rule id and sorted trigger ids, so two results with the
            // same inputs in a different order count once.
            val findings = selected
                .mapNotNull { rule -> rule.evaluate(clinicalCase)?.copy(featureGroup = rule.group) }
                .distinctBy { "${it.ruleId}|${it.triggeredBy.sorted()}" }
            val shadow = if (flags.shadowClinicalRules) {
                // Runs every draft rule, whatever its status and whatever clinicalDecisionSupport
                // says, and keeps only the rule id; the finding itself is discarded.
                draftClinicalRules.mapNotNull { rule -> rule.evaluate(clinicalCase)?.let { rule.id } }
            } else emptyList()
            MedicalAnalysisResult(
                engineVersion = ENGINE_VERSION,
                knowledgeBaseVersion = KNOWLEDGE_BASE_VERSION,
                generatedAt = Instant.now().toString(),
                findings = findings,
                shadowFindings = shadow,
                fullyProcessed = true
            )
        } catch (e: Throwable) {
            // Un échec du moteur donne un résultat non traité au lieu de lever une exception.
            MedicalAnalysisResult(
                engineVersion = ENGINE_VERSION,
                knowledgeBaseVersion = KNOWLEDGE_BASE_VERSION,
                generatedAt = Instant.now().toString(),
                findings = emptyList(),
                fullyProcessed = false,
                processingError = "AME_ANALYSIS_UNAVAILABLE"
            )
        }
    }

    /**
     * Example: rule "AB-DOC-PAIN-001" triggered by observation "o1" hashes "AB-DOC-PAIN-001|o1",
     * because stableId joins its two parts with a bar. Severity is always VIGILANCE.
     */
    private fun finding(ruleId: String, title: String, explanation: String, triggeredBy: List<String>, missingData: List<String> = emptyList()) =
        ClinicalFinding(
            id = stableId(ruleId, triggeredBy.joinToString("|")),
            ruleId = ruleId,
            ruleVersion = ENGINE_VERSION,
            severity = FindingSeverity.VIGILANCE,
            title = title,
            explanation = explanation,
            triggeredBy = triggeredBy,
            missingData = missingData,
            validationStatus = RuleValidationStatus.APPROVED
        )

    /**
     * Codes with no matching observation are dropped, so the result can be shorter than codes; its
     * order follows the arguments.
     */
    private fun ids(cc: ClinicalCase, vararg codes: String) =
        codes.mapNotNull { cc.observation(it)?.id }

    private fun stableId(vararg parts: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())
        // Keeps the first 12 of the 32 digest bytes, each as two lowercase hex digits, which gives
        // a 24-character id. Formatter renders a negative Byte as its unsigned value, so -1
        // becomes ff.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

}
