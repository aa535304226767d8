package fr.jaldeza.app

data class ReviewSuggestion(
    val key: String,
    val title: String,
    val explanation: String,
    val sources: List<String>,
    val destination: String,
    val draft: String? = null,
    val documentIds: List<String> = emptyList(),
    val documentPages: List<List<Int>> = emptyList(),
    val sourceActionLabel: String? = null
) {
    /** True when the suggestion points at source documents or carries a source action. */
    val readOnly: Boolean
        get() = documentIds.isNotEmpty() || sourceActionLabel != null
}
