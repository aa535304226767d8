package fr.jaldeza.app

/** A medicine of the public catalogue: its full name as printed and its CIS code. */
data class CatalogMedication(val name: String, val cis: String)
