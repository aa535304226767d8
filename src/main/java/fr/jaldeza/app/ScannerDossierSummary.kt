package fr.jaldeza.app

/**
 * reviews has a default, so callers may build a summary without reviews.
 */
data class ScannerDossierSummary(
    val title: String,
    val sections: List<ScannerDossierSection>,
    val reviews: List<ScannerLiaisonReview> = emptyList()
)
