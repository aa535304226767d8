/*
 * Raised when sources exceed limits or a draft fails validation.
 */
package fr.jaldeza.app

class ClinicalAnalysisUnavailable(message: String) : Exception(message)
