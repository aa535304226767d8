/*
 * Enumerates four review outcomes; constant order fixes each ordinal and compareTo result.
 */
package fr.jaldeza.app

enum class ScannerPatientReview { MATCHED, NEEDS_CONFIRMATION, MISSING_PATIENT, CONFLICT }
