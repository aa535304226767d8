/*
 * Moves an entry to another category, clearing the medication fields unless the target is a
 * medication category, and flags it for checking unless the target is OTHER.
 */
package fr.jaldeza.app

fun reclassifyMedicalEntry(item: MedicalDocumentEntry, category: MedicalDocumentCategory) =
    (if (category in medicationDocumentCategories) item else item.copy(
        medicationName = "",
        dose = "",
        date = "",
        route = "",
        frequency = "",
        duration = ""
    )).copy(
        category = category,
        uncertain = category != MedicalDocumentCategory.OTHER,
        uncertaintyReason = if (category == MedicalDocumentCategory.OTHER) {
            ""
        } else {
            "Rubrique corrigée : vérifier cette information sur le document original."
        }
    )
