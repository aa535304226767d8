/*
 * Builds, stores and prints the billing annex of one route-sheet mission. invoiceAnnexFromMission
 * derives an annex from the mission, its sheet and the open bilan. refreshInvoiceAnnexDraft lays
 * that derived annex under the stored one, so values already issued win. Each annex is saved as
 * one sealed serialised object per mission id in the "annexes" operational folder, and
 * createInvoiceAnnexPdf prints its lines() in order, followed by the issue time.
 */
package fr.jaldeza.app

import android.content.Context
import java.io.File
import java.io.Serializable

/** The billing annex of one mission, issued from the route sheet for the Bureau. */
data class InvoiceAnnexData(
    val missionId: String = "",
    val date: String = "",
    val numeroDossier: String = "",
    val patient: String = "",
    val dateNaissance: String = "",
    val numeroSecuriteSociale: String = "",
    val priseEnCharge: String = "",
    val destination: String = "",
    val heurePriseEnCharge: String = "",
    val heureDeposee: String = "",
    val typeTransport: String = "",
    val vehicule: String = "",
    val immatriculation: String = "",
    val equipage: String = "",
    val observations: String = "",
    val issuedAt: String = "",
) : Serializable {
    /** The lines the dialog and the PDF show, in this order. */
    fun lines(): List<Pair<String, String>> = listOf(
        "Date" to date, "N° dossier" to numeroDossier, "Patient" to patient, "Date de naissance" to dateNaissance,
        "N° de sécurité sociale" to numeroSecuriteSociale, "Prise en charge" to priseEnCharge,
        "Destination" to destination, "Heure de prise en charge" to heurePriseEnCharge, "Heure de dépose" to heureDeposee,
        "Type de transport" to typeTransport, "Véhicule" to vehicule, "Immatriculation" to immatriculation,
        "Équipage" to equipage, "Observations" to observations,
    )

    /**
     * The UID is pinned to 1, so annexes already on disk keep deserialising; changing it makes
     * loadInvoiceAnnex return null for every existing file.
     */
    companion object {
        private const val serialVersionUID = 1L
    }
}

/**
 * The file name comes from pdfFileName(missionId), so each mission has one annex file and saving
 * again replaces it whole.
 */
private fun annexFile(context: Context, missionId: String): File =
    File(operationalDir(context, "annexes"), "${pdfFileName(missionId)}.annex.amb")

/**
 * Returns null when the file is missing or unreadable, or when it holds something other than an
 * InvoiceAnnexData.
 */
fun loadInvoiceAnnex(context: Context, missionId: String): InvoiceAnnexData? =
    readSealedObject(context, annexFile(context, missionId)) as? InvoiceAnnexData

/**
 * The file is chosen by annex.missionId; false comes straight from writeSealedObject when
 * serialising or writing fails.
 */
fun saveInvoiceAnnex(context: Context, annex: InvoiceAnnexData): Boolean =
    writeSealedObject(context, annexFile(context, annex.missionId), annex)

/**
 * The annex as the sheet describes the mission. The open bilan adds the patient's identity only
 * when it is this mission's bilan: another patient's identity must never reach this annex.
 */
fun invoiceAnnexFromMission(mission: RouteSheetMission, sheet: RouteSheetData, bilan: BilanData): InvoiceAnnexData {
    // The non-blank test stops a blank tracking id from matching a blank mission id: with both "",
    // ownBilan is false and the birth date and social security number stay blank.
    val ownBilan = bilan.missionTrackingId.isNotBlank() && bilan.missionTrackingId == mission.id
    // Vehicle, registration and crew prefer the snapshot kept on the mission and fall back to the
    // sheet's current values only when the snapshot is null.
    return InvoiceAnnexData(
        missionId = mission.id,
        date = sheet.date,
        numeroDossier = mission.numeroDossier,
        patient = mission.patient,
        dateNaissance = if (ownBilan) bilan.dateNaissance else "",
        numeroSecuriteSociale = if (ownBilan) bilan.numeroSecuriteSociale else "",
        priseEnCharge = mission.priseEnCharge,
        destination = mission.destination,
        heurePriseEnCharge = mission.heurePriseEnCharge,
        heureDeposee = mission.heureDeposee,
        typeTransport = mission.typeIssue,
        vehicule = mission.serviceVehicleSnapshot ?: sheet.vehicule,
        immatriculation = mission.serviceRegistrationSnapshot ?: sheet.immatriculation,
        equipage = mission.serviceCrewSnapshot ?: sheet.equipage,
        observations = mission.observations,
    )
}

/** What was already issued stays as issued; the sheet only fills what the stored annex left blank. */
fun refreshInvoiceAnnexDraft(stored: InvoiceAnnexData?, derived: InvoiceAnnexData): InvoiceAnnexData {
    // With nothing stored, the derived annex is used as it is.
    if (stored == null) return derived
    // A stored value is kept unless it is blank or whitespace: a stored destination "" with a
    // derived "CHU" gives "CHU", but a stored "Clinique" stays even when the sheet now says "CHU".
    fun pick(old: String, new: String) = old.ifBlank { new }
    // missionId always follows the derived annex, and issuedAt is not listed, so it keeps its
    // stored value.
    return stored.copy(
        missionId = derived.missionId,
        date = pick(stored.date, derived.date),
        numeroDossier = pick(stored.numeroDossier, derived.numeroDossier),
        patient = pick(stored.patient, derived.patient),
        dateNaissance = pick(stored.dateNaissance, derived.dateNaissance),
        numeroSecuriteSociale = pick(stored.numeroSecuriteSociale, derived.numeroSecuriteSociale),
        priseEnCharge = pick(stored.priseEnCharge, derived.priseEnCharge),
        destination = pick(stored.destination, derived.destination),
        heurePriseEnCharge = pick(stored.heurePriseEnCharge, derived.heurePriseEnCharge),
        heureDeposee = pick(stored.heureDeposee, derived.heureDeposee),
        typeTransport = pick(stored.typeTransport, derived.typeTransport),
        vehicule = pick(stored.vehicule, derived.vehicule),
        immatriculation = pick(stored.immatriculation, derived.immatriculation),
        equipage = pick(stored.equipage, derived.equipage),
        observations = pick(stored.observations, derived.observations),
    )
}

/**
 * Any failure while building or writing the PDF gives null instead of throwing.
 */
fun createInvoiceAnnexPdf(context: Context, annex: InvoiceAnnexData): File? = runCatching {
    val pdf = PdfTextDocument("Annexe de facturation ${annex.numeroDossier}")
    // When the dossier number is blank, the heading shows the mission date instead.
    pdf.heading("ANNEXE DE FACTURATION — MISSION ${annex.numeroDossier.ifBlank { annex.date }}")
    annex.lines().forEach { (label, value) -> pdf.line(label, value) }
    // The issue time is printed separately because lines() leaves issuedAt out.
    pdf.line("Émise le", annex.issuedAt)
    // System.nanoTime() gives each export its own work-file name.
    pdf.writeTo(pdfWorkFile(context, "annexe_${System.nanoTime()}.pdf"))
}.getOrNull()
