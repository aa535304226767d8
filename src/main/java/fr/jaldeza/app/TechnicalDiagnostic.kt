/*
 * Builds the list of device checks for the diagnostic screen: each TechnicalDiagnostic pairs a
 * title and a ready-made message with a pass flag and the actions offered. technicalDiagnostics
 * reads the network, free space, battery optimisation, install permission, camera and microphone
 * permissions, automatic time and tablet activation at the moment it is called. settingCheck gives
 * each setting-based check the same shape: open the setting first, then rerun the checks. A Play
 * build appends an access-rights entry after the fixed eight.
 */
package fr.jaldeza.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings

/**
 * What a diagnostic offers: a [route] of the app ("activation", "retest" or a screen), or, with no
 * route, the Android [setting] screen to open.
 */
data class TerrainAction(val route: String?, val setting: String?, val label: String)

/**
 * message already holds the text that matches ok, so callers never choose between two texts;
 * actions are listed even when ok is true.
 */
data class TechnicalDiagnostic(
    val title: String,
    val message: String,
    val ok: Boolean,
    val actions: List<TerrainAction>,
)

/**
 * One shared instance, so every setting check and the activated case end with the same retest
 * action.
 */
private val retest = TerrainAction("retest", null, "Relancer le contrôle")

/**
 * The setting action comes first and retest second whatever ok is; only the message depends on ok.
 */
private fun settingCheck(title: String, ok: Boolean, okMessage: String, problem: String, setting: String, label: String) =
    TechnicalDiagnostic(title, if (ok) okMessage else problem, ok, listOf(TerrainAction(null, setting, label), retest))

/** The checks read the device as it is now; "retest" runs them again after a setting change. */
internal fun technicalDiagnostics(context: Context, bilan: BilanData): List<TechnicalDiagnostic> {
    /**
     * Online is derived from the label text of operationalNetworkAppearance, so any other wording
     * of that label makes this check fail.
     */
    val online = operationalNetworkAppearance(context).label == "EN LIGNE"
    /**
     * Bytes free for the app; the message divides by 1048576 with integer division, so 524,000,000
     * bytes shows as 499 Mo and fails the 524,288,000-byte threshold.
     */
    val freeBytes = context.filesDir.usableSpace
    /**
     * getSystemService can return null; the battery check then compares null == true and reports a
     * problem.
     */
    val power = context.getSystemService(PowerManager::class.java)
    val granted = { permission: String -> context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED }
    /**
     * Activation means only that tablet credentials are stored.
     */
    val activated = tabletCredentials(context) != null
    val checks = mutableListOf(
        settingCheck(
            "Réseau", online, "Connexion Internet disponible.",
            "Pas de connexion Internet : les envois attendent dans le centre des envois.",
            "network", "Ouvrir les réglages réseau"
        ),
        TechnicalDiagnostic(
            "Activation",
            if (activated) "Tablette activée." else "Tablette non activée : aucun envoi au serveur.",
            activated,
            if (activated) listOf(retest) else listOf(TerrainAction("activation", null, "Activer la tablette"))
        ),
        settingCheck(
            "Stockage", freeBytes >= 500L * 1024 * 1024, "Espace libre : ${freeBytes / (1024 * 1024)} Mo.",
            "Moins de 500 Mo libres : photos et PDF risquent de ne pas être enregistrés.",
            "storage", "Ouvrir le stockage"
        ),
        settingCheck(
            "Batterie", power?.isIgnoringBatteryOptimizations(context.packageName) == true,
            "JaldeZa n'est pas limitée par l'économie de batterie.",
            "L'économie de batterie peut interrompre les envois et la réception ECG en arrière-plan.",
            "battery", "Ouvrir la batterie"
        ),
        settingCheck(
            "Mises à jour", context.packageManager.canRequestPackageInstalls(),
            "Les mises à jour de JaldeZa peuvent être installées.",
            "L'installation des mises à jour de JaldeZa n'est pas autorisée.",
            "install", "Autoriser l'installation"
        ),
        settingCheck(
            "Autorisations", granted(Manifest.permission.CAMERA) && granted(Manifest.permission.RECORD_AUDIO),
            "Caméra et micro autorisés.",
            "Caméra ou micro refusés : photos, documents et dictée indisponibles.",
            "app", "Ouvrir les autorisations"
        ),
        settingCheck(
            "Horloge", Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1,
            "Heure automatique active.",
            "Heure manuelle : les horodatages du bilan peuvent être faux.",
            "clock", "Régler la date et l'heure"
        ),
        TechnicalDiagnostic(
            "Bilan en cours",
            "Référence ${bilan.missionTrackingId.ifBlank { "non attribuée" }}.",
            true,
            listOf(TerrainAction("qualite", null, "Ouvrir le tableau qualité"))
        ),
    )
    // The Play rights matter only to a build distributed through Play.
    if (BuildConfig.PLAY_DISTRIBUTION) {
        // With no stored Play access state a default PlayAccessUi is used, so the entry still
        // appears; it passes only while not locked.
        val access = loadPlayAccessUi(securePrefs(context)) ?: PlayAccessUi()
        checks += TechnicalDiagnostic(
            "Droits d'accès",
            playAccessBannerDetail(access),
            !access.isLocked,
            listOf(TerrainAction("activation", null, "Synchroniser les droits"))
        )
    }
    /**
     * Fixed order: Réseau, Activation, Stockage, Batterie, Mises à jour, Autorisations, Horloge,
     * Bilan en cours (always ok), then Droits d'accès on Play builds.
     */
    return checks
}
