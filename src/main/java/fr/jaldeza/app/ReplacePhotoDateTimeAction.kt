/*
 * Text-change handler that passes onChange the captured bilan with the photo at the fixed index
 * given the new date-time.
 */
package fr.jaldeza.app

internal class ReplacePhotoDateTimeAction(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(value: String) {
        onChange(bilan.replacePhotoDateTime(index, value))
    }
}
