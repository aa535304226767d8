/*
 * Passes onChange a bilan built by withEcgDeviceData from the captured bilan, with only the
 * manufacturer argument set.
 */
package fr.jaldeza.app

internal class UpdateEcgDeviceManufacturer(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : (String) -> Unit {
    override fun invoke(manufacturer: String) {
        onChange(
            bilan.withEcgDeviceData(
                manufacturer = manufacturer,
            ),
        )
    }
}
