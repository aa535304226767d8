package fr.jaldeza.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A medicine of the text that the catalogue lists under several products: the crew picks one CIS. */
data class MedicationSubstanceChoice(val key: String, val name: String, val medicines: List<CatalogMedication>)

/** The indication of one product, with the public pages it is read from. */
data class MedicationIndicationInfo(val medicine: CatalogMedication, val purpose: String, val sources: List<String>)

/** What a treatment text names: the purposes found, one per family, and the choices still open. */
data class MedicationLookupData(val purposes: List<MedicationPurpose>, val substanceChoices: List<MedicationSubstanceChoice>)

// The CIS code is the path segment of a public database extract link.
private val cisCode = Regex("""/medicament/(\d+)/""")

/** The products behind a purpose entry, one per public database page it cites. */
private fun MedicationPurpose.catalogMedications(): List<CatalogMedication> =
    sources.mapNotNull { cisCode.find(it)?.groupValues?.get(1) }.map { CatalogMedication(name, it) }

/**
 * The purposes table is the app's only catalogue, so the context is not read. A family whose
 * entries cite more than one product becomes a choice, keyed by the family.
 */
suspend fun prepareMedicationLookup(context: Context, text: String): MedicationLookupData = withContext(Dispatchers.Default) {
    val purposes = findMedicationPurposes(text)
    val choices = purposes.mapNotNull { found ->
        val products = medicationPurposes.filter { it.family == found.family }
            .flatMap { it.catalogMedications() }
            .distinctBy { it.cis }
        if (products.size > 1) MedicationSubstanceChoice(found.family, found.name, products) else null
    }
    MedicationLookupData(purposes, choices)
}
