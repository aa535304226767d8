package fr.jaldeza.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Now, as the bilan writes its times and photo dates ("dd/MM/yyyy HH:mm"). */
fun currentDateTime(): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date())

fun getPatientAbsentActif(b: BilanData): Boolean = b.patientAbsentActif

fun getMedicalDocuments(b: BilanData): List<MedicalDocumentRecord>? = b.medicalDocuments

fun BilanData.getEcgFrequenceAppareil(): String? = ecgFrequenceAppareil

fun BilanData.getEcgRythmeAppareil(): String? = ecgRythmeAppareil

fun BilanData.getEcgConclusionAppareil(): String? = ecgConclusionAppareil

/** Changes only the device fields that are passed; the others keep their value. */
fun BilanData.withEcgDeviceData(
    manufacturer: String = ecgAppareilFabricant,
    model: String = ecgAppareilModele,
    serial: String = ecgAppareilNumeroSerie,
): BilanData = copy(
    ecgAppareilFabricant = manufacturer,
    ecgAppareilModele = model,
    ecgAppareilNumeroSerie = serial,
)

/** Sets the date-time of the photo at index; an index outside the list leaves the bilan as is. */
fun BilanData.replacePhotoDateTime(index: Int, value: String): BilanData {
    if (index !in photos.indices) return this
    return copy(photos = photos.toMutableList().also { it[index] = it[index].copy(dateTime = value) })
}
