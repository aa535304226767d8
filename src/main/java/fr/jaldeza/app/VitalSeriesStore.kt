package fr.jaldeza.app

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * The dossier timed vitals belong to: the mission number. It survives corrections of the
 * patient's identity, and a bilan without mission number has no series.
 */
fun vitalDossierKey(b: BilanData): String = b.missionTrackingId.trim()

@JvmName("vitalDossierKeyOf")
fun BilanData.vitalDossierKey(): String = vitalDossierKey(this)

/**
 * The bilan a synthesis or the oxygen dialog was started on: mission and identity together, as
 * the document captures key it, so work begun for one patient is never applied to another.
 */
fun synthesisDossierKey(b: BilanData): String =
    listOf(b.missionTrackingId, b.nom, b.prenom, b.dateNaissance).joinToString("|") { it.trim() }

// Patient data, so sealed like the draft; one file holds the series of every dossier.
private fun vitalSeriesFile(context: Context): File = File(context.filesDir, "vital_series/snapshots.amb")

private val vitalSeriesLock = Any()

// Null when the file exists but cannot be read: recording then refuses rather than replace it.
private fun readAllSnapshots(context: Context): List<VitalSnapshot>? {
    bindStoredFileKey(context)
    val file = vitalSeriesFile(context)
    if (!file.isFile) return emptyList()
    return runCatching {
        val bytes = readStoredFileBytes(file)
        try {
            ObjectInputStream(ByteArrayInputStream(bytes)).use { input ->
                (input.readObject() as? List<*>).orEmpty().filterIsInstance<VitalSnapshot>()
            }
        } finally {
            bytes.fill(0)
        }
    }.getOrNull()
}

/** The timed vitals recorded for this bilan's dossier, oldest first. */
fun loadVitalSnapshots(context: Context, bilan: BilanData): List<VitalSnapshot> {
    val key = vitalDossierKey(bilan)
    if (key.isBlank()) return emptyList()
    return synchronized(vitalSeriesLock) { readAllSnapshots(context) }.orEmpty().filter { it.dossierKey == key }
}

/** Records the bilan's current vitals as one timed series; false without mission number or when storage fails. */
fun recordVitalSnapshot(context: Context, bilan: BilanData, label: String, recordedAt: String): Boolean {
    val key = vitalDossierKey(bilan)
    if (key.isBlank()) return false
    val snapshot = VitalSnapshot(
        dossierKey = key,
        recordedAt = recordedAt,
        label = label.trim(),
        fc = bilan.fc,
        tension = bilan.tension,
        tensionDroite = bilan.tensionDroite,
        spo2 = bilan.spo2,
        spo2O2 = saturationSousO2(bilan),
        fr = bilan.fr,
        temperature = bilan.temperature,
        glycemie = bilan.glycemie,
        douleur = bilan.douleur,
        glasgow = bilan.glasgow.takeIf { it.isNotBlank() },
        hemocue = bilan.emoq,
        cetonemie = bilan.acetone,
    )
    return synchronized(vitalSeriesLock) {
        val all = ArrayList((readAllSnapshots(context) ?: return false) + snapshot)
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(all) } }.toByteArray()
        try {
            writeEncryptedBytes(context, bytes, vitalSeriesFile(context))
            true
        } catch (e: Exception) {
            false
        } finally {
            bytes.fill(0)
        }
    }
}
