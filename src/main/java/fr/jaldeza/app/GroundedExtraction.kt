package fr.jaldeza.app

/**
 * Any non-null blocked value stops display, even a blank one.
 */
data class GroundedExtraction(
    val scope: String,
    val revision: Long,
    val evidence: List<GroundedEvidence>,
    val blocked: String? = null,
) {
    /**
     * True when nothing blocked the extraction, so it may be shown as unvalidated.
     */
    val safeToDisplayAsUnvalidated: Boolean get() = blocked == null
}
