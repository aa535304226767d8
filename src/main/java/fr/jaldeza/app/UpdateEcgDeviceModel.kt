/*
 * Passes onChange a bilan built by withEcgDeviceData from the captured bilan, with only the model
 * argument set.
 */
package fr.jaldeza.app

internal class UpdateEcgDeviceModel(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : (String) -> Unit {
    override fun invoke(model: String) {
        onChange(
            bilan.withEcgDeviceData(
                model = model,
            ),
        )
    }
}
