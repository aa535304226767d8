package fr.jaldeza.app

/**
 * What the "Saturation sous O₂" dialog edits, as typed text. It remembers the dossier it was
 * opened on, so Valider never writes one patient's oxygen into another's bilan.
 */
data class OxygenSaturationDraft(
    val dossierKey: String = "",
    val saturation: String = "",
    val device: String = "",
    val flow: String = "",
    val administered: String = "",
    val duration: String = "",
    val reason: String = "",
    // SpO2 before oxygen is the room-air value of the constantes screen.
    val before: String = "",
) {
    constructor(b: BilanData) : this(
        synthesisDossierKey(b),
        b.spo2SousO2,
        b.oxygenotherapieDispositif,
        b.oxygenotherapieDebit,
        b.oxygenotherapieUtilisee,
        b.oxygenotherapieDuree,
        b.oxygenotherapieMotif,
        b.spo2,
    )

    /** Saturation blank or a whole percentage, on the bilan the dialog was opened for. */
    fun canSave(b: BilanData): Boolean =
        dossierKey == synthesisDossierKey(b) &&
            (saturation.isBlank() || saturation.trim().toIntOrNull()?.let { it in 0..100 } == true)

    fun applyTo(b: BilanData): BilanData? {
        if (!canSave(b)) return null
        return b.copy(
            spo2SousO2 = saturation.trim(),
            oxygenotherapieDispositif = device,
            oxygenotherapieDebit = flow.trim(),
            oxygenotherapieUtilisee = administered,
            oxygenotherapieDuree = duration.trim(),
            oxygenotherapieMotif = reason.trim(),
            spo2 = before.trim(),
        )
    }
}

fun saturationSousO2(b: BilanData): String? = b.spo2SousO2.trim().takeIf { it.isNotBlank() }

/** The typed flow as a number of litres per minute ("3 L/min" gives "3"); null when none is readable. */
fun debitO2LitresMinute(b: BilanData): String? =
    Regex("""\d+(?:[.,]\d+)?""").find(b.oxygenotherapieDebit)?.value
