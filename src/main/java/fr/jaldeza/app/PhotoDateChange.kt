/*
 * Sends onChange the bilan returned by replacePhotoDateTime for the captured index and each new
 * string.
 */
package fr.jaldeza.app

internal class PhotoDateChange(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(
        value: String
    ) {
        onChange(bilan.replacePhotoDateTime(index, value))
    }
}
