/*
 * Builds one PDF covering both the vehicle and the material check of a service, offers it for
 * sharing, and makes a minimal bilan under which the upload can file it. The document is written
 * line by line: the vehicle check first, then the material settings, then the items grouped by
 * category, then the items used during the service. Any exception while building or writing yields
 * null instead of a file.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Example: a blank vehicle with registration "X1" gives "Contrôle matériel et véhicule — véhicule
 * (X1)"; a blank registration adds nothing.
 */
fun operationalMaterialVehicleTitle(vehicle: String, registration: String): String =
    "Contrôle matériel et véhicule — ${vehicle.ifBlank { "véhicule" }}${registration.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()}"

private fun yesNo(value: Boolean) = if (value) "Conforme" else "Non conforme ou non contrôlé"

/** One document for both checks of the same vehicle and service, as the portal files them. */
fun createOperationalMaterialVehiclePdf(
    context: Context,
    material: OperationalMaterialControl,
    vehicle: OperationalVehicleControl,
): File? = runCatching {
    val title = operationalMaterialVehicleTitle(vehicle.vehicle, vehicle.registration)
    val pdf = PdfTextDocument(title)
    pdf.heading(title.uppercase())
    // The crew comes from the vehicle check, or from the material check when that is blank.
    pdf.line("Équipage", vehicle.ems.ifBlank { material.crew })
    pdf.heading("CONTRÔLE VÉHICULE — ${vehicleControlIssueCount(vehicle)} anomalie(s)")
    // A check that is not yet validated falls back to its creation time.
    pdf.line("Enregistré le", vehicle.validatedAt.ifBlank { vehicle.createdAt })
    pdf.line("Validé par", vehicle.validatedBy)
    listOf(
        "Documents véhicule" to vehicle.documents, "Éclairage" to vehicle.lights, "Feux prioritaires" to vehicle.warningLights,
        "Avertisseur sonore" to vehicle.siren, "Pneumatiques" to vehicle.tires, "Carburant" to vehicle.fuel,
        "Propreté" to vehicle.cleanliness, "Carrosserie" to vehicle.bodywork,
    ).forEach { (label, ok) -> pdf.line(label, yesNo(ok)) }
    pdf.line("Observations", vehicle.observations)
    pdf.heading("CONTRÔLE MATÉRIEL — ${materialControlIssueCount(material)} anomalie(s)")
    pdf.line("Référentiel", material.profile)
    pdf.line("Enregistré le", material.savedAt)
    pdf.line("Validé par", material.validatedBy)
    pdf.line("Oxygène disponible", yesNo(material.oxygenAvailable))
    pdf.line("Détendeur / débitmètre 15 L/min", yesNo(material.oxygenFlow15))
    pdf.line("DSA (autotest)", material.dsaTest)
    pdf.line("Électrodes (péremption)", material.electrodesExpiration)
    pdf.line("ECG (test technique)", material.ecgTest)
    pdf.line("Tablette (autotest)", material.tabletTest)
    // Ids of the items the profile requires that are missing; an absent item in this set is
    // printed as required, any other absent item just as absent.
    val missing = materialRequiredMissing(material.items, material.profile).map { it.id }.toSet()
    material.items.groupBy { it.category }.forEach { (category, items) ->
        pdf.heading(category)
        items.forEach { item ->
            val state = when {
                item.present -> "présent"
                item.id in missing -> "MANQUANT (requis)"
                else -> "absent"
            }
            // Value and expiry are joined by commas once blanks are dropped, so a present item
            // with value "2" and no expiry prints "présent — 2".
            val details = listOf(item.value, item.expiration.takeIf { it.isNotBlank() }?.let { "péremption $it" }.orEmpty())
                .filter { it.isNotBlank() }.joinToString(", ")
            pdf.line(item.label, if (details.isBlank()) state else "$state — $details")
        }
    }
    if (material.usageItems.isNotEmpty()) {
        pdf.heading("MATÉRIEL UTILISÉ PENDANT LE SERVICE")
        material.usageItems.forEach { (label, count) -> pdf.line(label, count.toString()) }
    }
    pdf.line("Observations", material.observations)
    // The nanosecond timestamp makes it unlikely that successive work files share a name.
    pdf.writeTo(pdfWorkFile(context, "controle_${System.nanoTime()}.pdf"))
}.getOrNull()

fun shareOperationalPdf(context: Context, pdf: File, title: String) {
    // The offered file name is derived from the title, not from the name of the work file.
    offerPdf(context, pdf, "${pdfFileName(title)}.pdf", Intent.ACTION_SEND, title)
}

/** The upload API files documents under a mission: a check gets one of its own. */
fun operationalControlBilan(createdAt: String, vehicle: String, title: String): BilanData =
    BilanData(
        missionTrackingId = "controle-${pdfFileName("$vehicle $createdAt")}",
        date = createdAt,
        motif = "$title — $vehicle",
    )
