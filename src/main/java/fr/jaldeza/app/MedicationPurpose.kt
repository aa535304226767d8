/*
 * One table entry; entries sharing a family are returned only once per lookup.
 */
package fr.jaldeza.app

data class MedicationPurpose(
    val family: String,
    val name: String,
    val purpose: String,
    val aliases: List<String>,
    val sources: List<String>
)
