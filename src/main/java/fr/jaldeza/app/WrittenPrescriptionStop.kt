package fr.jaldeza.app

/**
 * File-private; UNCERTAIN is a third state, distinct from both NONE and STOPPED.
 */
private enum class WrittenPrescriptionStop { NONE, STOPPED, UNCERTAIN }
