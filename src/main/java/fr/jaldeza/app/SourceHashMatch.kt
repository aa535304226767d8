/*
 * Tells whether ecgSourceSha256 of the source's path equals the sha256 stored on it.
 */
package fr.jaldeza.app

internal object SourceHashMatch : (EcgReviewSource) -> Boolean {
    override fun invoke(it: EcgReviewSource): Boolean = ecgSourceSha256(it.path) == it.sha256
}
