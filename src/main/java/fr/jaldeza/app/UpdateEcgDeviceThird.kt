package fr.jaldeza.app

internal class UpdateEcgDeviceThird(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : (String) -> Unit {
    /**
     * Replaces only the serial, starting from the bilan captured at construction.
     */
    override fun invoke(it: String) {
        onChange(
            bilan.withEcgDeviceData(
                serial = it,
            ),
        )
    }
}
