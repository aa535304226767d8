/*
 * Passes onChange a bilan built by withEcgDeviceData from the captured bilan, with only the serial
 * argument set.
 */
package fr.jaldeza.app

internal class UpdateEcgDeviceSerial(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : (String) -> Unit {
    override fun invoke(serial: String) {
        onChange(
            bilan.withEcgDeviceData(
                serial = serial,
            ),
        )
    }
}
