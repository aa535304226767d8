package fr.jaldeza.app

/**
 * All fields are plain strings, with the date left unparsed.
 */
internal data class DocumentaryDose(val documentId: String, val name: String, val dose: String, val date: String)
