/*
 * Pairs an outside flag with a message for one laboratory departure.
 */
package fr.jaldeza.app

data class LaboratoryDeparture(val outside: Boolean, val message: String)
