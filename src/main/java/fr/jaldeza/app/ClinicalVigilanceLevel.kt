package fr.jaldeza.app

/** Level of a vigilance alert and of a field's warning: RED calls for the medical regulation now. */
enum class ClinicalVigilanceLevel { RED, ORANGE }
