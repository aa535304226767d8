/*
 * Three internal states for a written prescription stop: none, stopped, or uncertain.
 */
package fr.jaldeza.app

internal enum class WrittenPrescriptionStop { NONE, STOPPED, UNCERTAIN }
