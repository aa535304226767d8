package fr.jaldeza.app

internal class UpdateEcgDeviceFirst(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : (String) -> Unit {
    /**
     * Replaces only the manufacturer, starting from the bilan captured at construction.
     */
    override fun invoke(it: String) {
        onChange(
            bilan.withEcgDeviceData(
                manufacturer = it,
            ),
        )
    }
}
