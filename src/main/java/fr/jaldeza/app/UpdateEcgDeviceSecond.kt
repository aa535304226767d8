package fr.jaldeza.app

internal class UpdateEcgDeviceSecond(
    private val onChange: (BilanData) -> Unit,
    private val bilan: BilanData,
) : (String) -> Unit {
    /**
     * Replaces only the model, starting from the bilan captured at construction.
     */
    override fun invoke(it: String) {
        onChange(
            bilan.withEcgDeviceData(
                model = it,
            ),
        )
    }
}
