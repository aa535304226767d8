/*
 * Works out which items of a type B material checklist are required, depending on which of three
 * profile strings is chosen. Labels become keys through normalizedClinicalText, so lookups compare
 * normalized text rather than raw labels. Under every known profile the common set is required,
 * and the legacy or revised profile adds its own extra set. materialItemRequired is the core test
 * that materialRequiredMissing, materialExpiryToCheck and materialItemRequirementText build on.
 * Each of those three treats a profile outside materialTypeBProfiles as one where every item
 * counts and the item's own requirement text applies.
 */
package fr.jaldeza.app

internal const val MATERIAL_PROFILE_COMMON = "Type B – socle commun (profil à confirmer)"

internal const val MATERIAL_PROFILE_LEGACY = "Type B – tableau antérieur à la réforme"

internal const val MATERIAL_PROFILE_REVISED = "Type B – tableau révisé en 2026"

/**
 * Membership in this list is how the other functions tell a known profile from an unknown one; any
 * other string, even one that differs only slightly, counts as unknown.
 */
internal val materialTypeBProfiles: List<String> =
    listOf(MATERIAL_PROFILE_COMMON, MATERIAL_PROFILE_LEGACY, MATERIAL_PROFILE_REVISED)

/**
 * Required under all three known profiles, including MATERIAL_PROFILE_COMMON, which adds nothing
 * beyond this set.
 */
private val commonTypeBMaterial = materialKeys(
    "Brancard principal et fixation",
    "Portoir cuillère avec immobilisateur de tête",
    "Chaise de transport",
    "Matelas immobilisateur à dépression",
    "Attelles à dépression",
    "Colliers cervicaux adulte et pédiatrique",
    "Oxygène portable avec détendeur et débit ≥ 15 L/min",
    "BAVU et interfaces adulte/pédiatrique",
    "Aspirateur de mucosités portable fixé sur support 10G",
    "Tensiomètre manuel et brassards 10-66 cm",
    "Oxymètre de pouls",
    "Stéthoscope",
    "Thermomètre 28-42 °C",
    "Lecteur de glycémie",
    "Lampe diagnostic",
    "Défibrillateur avec enregistrement ECG",
    "Sacs vomitoires",
    "Haricots",
    "Bassin",
    "Urinal non verre",
    "Kit plaies",
    "Kit brûlures",
    "Kit membre sectionné",
    "Kit accouchement",
    "Gants stériles P/M/G",
    "Gants à usage unique",
    "Masques chirurgicaux et FFP2",
    "Draps lavables ou à usage unique",
    "Couverture bactériostatique",
    "Coupe-ceinture",
    "Triangle ou lampe de présignalisation",
    "Extincteur à poudre",
    "Gilets rétroréfléchissants",
    "Téléphone ou radiotéléphone opérationnel",
    "Communication conduite / cellule sanitaire",
    "Supports à soluté",
    "Matériel de protection contre l’infection",
    "Nettoyage et désinfection immédiate (lot)",
)

/**
 * Extra keys that are required only when the profile is MATERIAL_PROFILE_LEGACY.
 */
private val priorTypeBMaterial = materialKeys(
    "Masque de ventilation bouche-à-masque avec entrée O₂",
    "Matériels de couchage",
    "Sacs poubelle (tableau antérieur)",
)

/**
 * Extra keys that are required only when the profile is MATERIAL_PROFILE_REVISED.
 */
private val revisedTypeBMaterial = materialKeys(
    "Drap portoir ou matelas de transfert",
    "Écharpes et bandes triangulaires",
    "Lunettes à oxygène",
    "Masques haute concentration adulte et pédiatrique",
    "Masques aérosol adulte et pédiatrique",
    "Sondes d'aspiration multi-tailles",
    "Paire de ciseaux Jesco",
    "Compresses stériles",
    "Pansements stériles et absorbants",
    "Kit hémorragie",
    "Kit AES / AEV",
    "Sacs DAOM",
    "Sacs DASRI",
    "Collecteur OPCT",
    "Coussin de tête bactériostatique",
    "Couvertures de survie",
    "Alarme de détection de monoxyde de carbone",
    "Solutés (tableau révisé)",
)

/**
 * Keys are stored already normalized, so they compare directly with normalized item labels; labels
 * that normalize to the same key collapse into one entry.
 */
private fun materialKeys(vararg labels: String): Set<String> =
    labels.map { normalizedClinicalText(it) }.toSet()

/**
 * On its own this returns true for common items even under an unknown profile, so callers check
 * materialTypeBProfiles first.
 */
internal fun materialItemRequired(item: OperationalMaterialItem, profile: String): Boolean {
    val key = normalizedClinicalText(item.label)
    // The prefix test also marks as required any label whose key starts with this text, even if
    // its flow wording differs from the common-set label.
    return key in commonTypeBMaterial ||
        key.startsWith("oxygene portable avec detendeur") ||
        (profile == MATERIAL_PROFILE_LEGACY && key in priorTypeBMaterial) ||
        (profile == MATERIAL_PROFILE_REVISED && key in revisedTypeBMaterial)
}

/**
 * Returns absent items that count as required; under an unknown profile every absent item is
 * returned. Example: an absent "Lunettes à oxygène" is returned under MATERIAL_PROFILE_REVISED but
 * not under MATERIAL_PROFILE_COMMON.
 */
internal fun materialRequiredMissing(
    items: List<OperationalMaterialItem>,
    profile: String,
): List<OperationalMaterialItem> =
    items.filter { item ->
        !item.present && (profile !in materialTypeBProfiles || materialItemRequired(item, profile))
    }

/**
 * An item's expiry is checked if it is present, whatever the profile; an absent item is checked
 * only under an unknown profile or when it is required.
 */
internal fun materialExpiryToCheck(item: OperationalMaterialItem, profile: String): Boolean =
    item.present || profile !in materialTypeBProfiles || materialItemRequired(item, profile)

internal fun materialItemRequirementText(
    item: OperationalMaterialItem,
    profile: String,
): String? {
    // Under an unknown profile the item's own text is returned unchanged, which may be null or
    // blank.
    if (profile !in materialTypeBProfiles) return item.regulatoryRequirement
    // A null result here means the item is not required, which is different from a required item
    // that simply has no text.
    if (!materialItemRequired(item, profile)) return null
    val key = normalizedClinicalText(item.label)
    // Each branch is keyed by a normalized literal label, so the literals must match the
    // common-set labels once both are normalized. Apart from the three-label branch, the revised
    // profile gets its own wording and the other two profiles share the older wording.
    val requirement = when (key) {
        normalizedClinicalText("BAVU et interfaces adulte/pédiatrique") ->
            if (profile == MATERIAL_PROFILE_REVISED) {
                "2 adultes + 1 pédiatrique"
            } else {
                "Masques et canules adaptés à tous les âges"
            }
        normalizedClinicalText("Masques chirurgicaux et FFP2") ->
            if (profile == MATERIAL_PROFILE_REVISED) {
                "5 FFP2 par membre d’équipage"
            } else {
                "2 FFP2 par membre d’équipage dans le tableau antérieur"
            }
        // For these three labels the revised profile keeps the item's own text, and the other
        // profiles get a generic instruction to check the quantity.
        normalizedClinicalText("Sacs vomitoires"),
        normalizedClinicalText("Haricots"),
        normalizedClinicalText("Draps lavables ou à usage unique"),
        -> if (profile == MATERIAL_PROFILE_REVISED) {
            item.regulatoryRequirement
        } else {
            "Quantité à vérifier selon le tableau applicable"
        }
        normalizedClinicalText("Gants stériles P/M/G") ->
            if (profile == MATERIAL_PROFILE_REVISED) {
                "2 paires par taille"
            } else {
                "5 paires dans le tableau antérieur"
            }
        normalizedClinicalText("Gants à usage unique") ->
            if (profile == MATERIAL_PROFILE_REVISED) {
                "1 boîte par taille S/M/L/XL"
            } else {
                "100 unités dans le tableau antérieur"
            }
        normalizedClinicalText("Portoir cuillère avec immobilisateur de tête") ->
            if (profile == MATERIAL_PROFILE_REVISED) {
                "1 portoir pouvant recevoir un immobilisateur de tête"
            } else {
                "1 portoir cuillère"
            }
        normalizedClinicalText("Kit membre sectionné") ->
            if (profile == MATERIAL_PROFILE_REVISED) {
                "1 kit selon l’annexe 7"
            } else {
                "1 récipient de réimplantation selon l’annexe 2 antérieure"
            }
        else -> item.regulatoryRequirement
    }
    // Blank text becomes null, so callers receive either non-blank text or null.
    return requirement?.takeIf { it.isNotBlank() }
}
