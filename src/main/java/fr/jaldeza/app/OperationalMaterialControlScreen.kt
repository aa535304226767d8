/*
 * Builds the material check form. It first looks up the newest saved check for the active service
 * and its vehicle, then seeds one state holder per field from that check, or from defaults and the
 * catalog when there is none. Items are drawn per category, with requirement text and expiry
 * warnings. All the state goes to the save, PDF and send actions, and the PDF and send buttons
 * stay disabled until lastSavedControl holds a check. A network line is read again on each
 * connectivity event.
 */
package fr.jaldeza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Blank means no result chosen yet. Only "Anomalie" is counted as an issue by
 * materialControlIssueCount; "Non testé" is not.
 */
private val testResults = listOf("Conforme", "Anomalie", "Non testé")

/**
 * The Type B material check of the active service. Missing required items, expiry dates, failed
 * tests and unconfirmed oxygen become open anomalies; the service goes on. Saved, it combines
 * with the vehicle check of the same vehicle into one PDF and one upload to the portal.
 */
@Composable
fun OperationalMaterialControlScreen(
    context: Context,
    activeService: ActiveAmbuService?,
    onOpenService: () -> Unit,
    onBack: () -> Unit,
) {
    val serviceVehicle = activeService?.vehicle ?: ServiceVehicle()
    // Only this lookup is keyed on the service id. The state holders below are remembered without
    // a key, so they keep what the crew has typed across recompositions.
    val current = remember(activeService?.id) {
        // Null when no service is active. Otherwise it returns the newest check whose vehicle and
        // registration match, ignoring spaces and dashes in the registration.
        activeService?.let { latestMaterialControlFor(context, serviceVehicle.displayName(), serviceVehicle.immatriculation, it.id) }
    }
    val vehicleLabel = remember { mutableStateOf(current?.vehicle ?: serviceVehicle.displayName()) }
    val registration = remember { mutableStateOf(current?.registration ?: serviceVehicle.immatriculation) }
    val profile = remember { mutableStateOf(current?.profile ?: MATERIAL_PROFILE_COMMON) }
    // A new check starts from every catalog item, unticked. A reloaded check brings back the item
    // list it was saved with.
    val items = remember { mutableStateOf(current?.items ?: defaultOperationalMaterialItems()) }
    // Both oxygen flags start false, and each flag still false counts as one issue in
    // materialControlIssueCount.
    val oxygenAvailable = remember { mutableStateOf(current?.oxygenAvailable ?: false) }
    val oxygenFlow15 = remember { mutableStateOf(current?.oxygenFlow15 ?: false) }
    val dsaTest = remember { mutableStateOf(current?.dsaTest.orEmpty()) }
    val electrodesExpiration = remember { mutableStateOf(current?.electrodesExpiration.orEmpty()) }
    val ecgTest = remember { mutableStateOf(current?.ecgTest.orEmpty()) }
    val tabletTest = remember { mutableStateOf(current?.tabletTest.orEmpty()) }
    val observations = remember { mutableStateOf(current?.observations.orEmpty()) }
    val validator = remember { mutableStateOf(current?.validatedBy.orEmpty()) }
    // Holds the reloaded or most recently saved check; the PDF and send buttons are enabled only
    // while it is non-null.
    val lastSavedControl = remember { mutableStateOf(current) }
    val status = remember { mutableStateOf("") }
    // These two flags disable their buttons while their action runs, so a second tap cannot start
    // the work twice.
    val pdfInProgress = remember { mutableStateOf(false) }
    val bureauInProgress = remember { mutableStateOf(false) }
    // Bumped by every connectivity event, so the network line below is read again.
    val networkRefresh = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the callback is registered once when the screen enters composition. It is
    // unregistered on dispose only if registration worked. runCatching on a null manager still
    // succeeds, hence the extra null check.
    DisposableEffect(Unit) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = OperationalNetworkCallback(networkRefresh)
        val registered = runCatching { manager?.registerDefaultNetworkCallback(callback) }.isSuccess && manager != null
        onDispose { if (registered) runCatching { manager?.unregisterNetworkCallback(callback) } }
    }
    // Recomputed on every recomposition from the current items and profile. It feeds the red or
    // green count and is also handed to the save action.
    val requiredMissing = materialRequiredMissing(items.value, profile.value)

    FormScreen(
        title = "Contrôle matériel",
        subtitle = activeService?.let { "Service du ${it.startedAt} — ${it.crewLabel().orEmpty()}" } ?: "Aucun service actif : le contrôle ne sera rattaché à aucun service.",
        onBack = onBack,
        onBottomBack = onOpenService,
        backLabel = "RETOUR AU SERVICE",
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Véhicule", vehicleLabel.value, VehicleLabelChange(vehicleLabel), Modifier.weight(1f))
            Field("Immatriculation", registration.value, RegistrationChange(registration), Modifier.weight(1f))
        }
        // Switching the profile changes only which items are required; the ticks and dates already
        // entered stay as they are.
        ServiceStringDropdown("Référentiel", profile.value, materialTypeBProfiles, ProfileChangeAction(profile))
        Text("${requiredMissing.size} élément(s) requis manquant(s).", color = if (requiredMissing.isEmpty()) uiGreen else uiRed, fontWeight = FontWeight.Bold)
        items.value.groupBy { it.category }.forEach { (category, categoryItems) ->
            Text(category.uppercase(), color = uiText, fontWeight = FontWeight.Bold)
            categoryItems.forEach { item -> MaterialItemRow(item, profile.value, items) }
        }

        Text("OXYGÈNE ET APPAREILS", color = uiText, fontWeight = FontWeight.Bold)
        // The row's click passes the negation of the current value, so each tap toggles the flag.
        ChoiceRow("Oxygène disponible vérifié", oxygenAvailable.value) { OxygenAvailableVerifiedChange(oxygenAvailable)(!oxygenAvailable.value) }
        ChoiceRow("Détendeur / débitmètre 15 L/min vérifié", oxygenFlow15.value) { OxygenFlow15VerifiedChange(oxygenFlow15)(!oxygenFlow15.value) }
        // takeIf turns a blank result into null, so no option is shown as selected until the crew
        // picks one.
        ChoiceGroup("DSA — autotest", testResults, dsaTest.value.takeIf { it.isNotBlank() }, DsaTestChange(dsaTest))
        // Free text that is stored as typed; this screen does not run it through
        // operationalExpiryState.
        Field("Électrodes — péremption", electrodesExpiration.value, ElectrodesExpirationChange(electrodesExpiration))
        ChoiceGroup("ECG — test technique", testResults, ecgTest.value.takeIf { it.isNotBlank() }, EcgTestChange(ecgTest))
        ChoiceGroup("Tablette — autotest", testResults, tabletTest.value.takeIf { it.isNotBlank() }, TabletTestChange(tabletTest))
        Field("Observations", observations.value, ObservationsChange(observations), minLines = 2)
        Field("Contrôle validé par", validator.value, ValidatorChange(validator))

        // The save action receives the reloaded check and the requiredMissing computed in this
        // same composition. It writes status and lastSavedControl back.
        Button(
            onClick = MaterialControlSaveAction(
                current, activeService, emptyMap(), context, lastSavedControl, vehicleLabel, registration, profile, items,
                oxygenAvailable, oxygenFlow15, dsaTest, electrodesExpiration, ecgTest, tabletTest, observations, validator,
                requiredMissing, status,
            ),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { Text("ENREGISTRER LE CONTRÔLE MATÉRIEL", fontWeight = FontWeight.Bold) }
        if (status.value.isNotBlank()) Text(status.value, color = uiText, fontWeight = FontWeight.Bold)
        // Shows the check held in lastSavedControl, whether it was reloaded at entry or just
        // saved.
        lastSavedControl.value?.let { Text("Dernier contrôle enregistré le ${it.savedAt}", color = uiMuted) }
        OutlinedButton(
            onClick = MaterialPdfAction(context, lastSavedControl, status, pdfInProgress, this),
            enabled = lastSavedControl.value != null && !pdfInProgress.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("PDF CONTRÔLE MATÉRIEL + VÉHICULE") }
        // Passing networkRefresh.intValue makes this composable read that state, so every bump
        // from the callback recomposes this line. networkLine itself ignores the value.
        Text(networkLine(context, networkRefresh.intValue), color = uiMuted, fontSize = 12.sp)
        Button(
            onClick = MaterialBureauAction(context, lastSavedControl, status, bureauInProgress),
            enabled = lastSavedControl.value != null && !bureauInProgress.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        ) { BureauSendLabel(bureauInProgress) }
    }
}

@Composable
private fun MaterialItemRow(item: OperationalMaterialItem, profile: String, items: androidx.compose.runtime.MutableState<List<OperationalMaterialItem>>) {
    Column {
        // The toggle gets the whole items state, so it can replace this one item inside the list.
        ChoiceRow(item.label, item.checked) { OperationalMaterialItemToggle(items, item)(!item.checked) }
        materialItemRequirementText(item, profile)?.let { Text(it, color = uiMuted, fontSize = 12.sp) }
        // The quantity/remark field appears once the item is ticked, or at once when the item
        // needs a use-by date. The date field appears only in the second case.
        if (item.checked || operationalItemNeedsExpiry(item)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Field("Quantité / remarque", item.value, OperationalMaterialValueChange(items, item), Modifier.weight(1f))
                if (operationalItemNeedsExpiry(item)) {
                    Field("Péremption (jj/mm/aaaa)", item.expiration, OperationalMaterialItemTextChange(items, item), Modifier.weight(1f))
                }
            }
            // "valid" and "missing" show nothing. For example, a date 20 days ahead reads "soon",
            // and a month alone such as "03/2027" counts until the last day of that month.
            when (operationalExpiryState(item.expiration)) {
                "expired" -> Text("Périmé", color = uiRed, fontSize = 12.sp)
                "soon" -> Text("Expire dans 30 jours ou moins", color = uiOrange, fontSize = 12.sp)
                "invalid" -> Text("Date de péremption illisible", color = uiOrange, fontSize = 12.sp)
            }
        }
    }
}

/** Tells the crew before sending whether the upload goes now or waits in the Centre des envois. */
@Suppress("UNUSED_PARAMETER")
private fun networkLine(context: Context, refresh: Int): String {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // Counts as online only when the active network has the internet capability. Any exception
    // reads as offline. The validated capability is not checked here, unlike in the top bar.
    val online = runCatching {
        manager?.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }.getOrDefault(false)
    return if (online) "Réseau disponible : l'envoi part immédiatement." else "Hors réseau : un envoi échoué est conservé dans le Centre des envois."
}
