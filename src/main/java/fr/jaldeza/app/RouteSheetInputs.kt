/*
 * Provides two address inputs for the route sheet. The first is a free-text field that asks the
 * platform Geocoder for up to five French-locale suggestions after a pause in typing. The second
 * is a dropdown of destinations already written on this tablet's current and archived route
 * sheets. The text field reports every change as text plus an optional pick. The dropdown draws
 * nothing when no destination is known yet.
 */
package fr.jaldeza.app

import android.content.Context
import android.location.Geocoder
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * An address typed freely, with the device geocoder's suggestions under it. Typing drops the
 * earlier pick; picking a suggestion keeps it with its position.
 */
@Composable
fun AddressAutocomplete(
    label: String,
    value: String,
    selection: AddressSelection?,
    onChange: (String, AddressSelection?) -> Unit,
) {
    val context = LocalContext.current
    var suggestions by remember { mutableStateOf(emptyList<AddressSelection>()) }
    // A pick only counts while its address still equals the field's text: a selection "1 rue X"
    // under the value "1 rue X, Lyon" is no longer picked, so suggestions are looked up again.
    val picked = selection != null && selection.address == value
    // The effect is keyed on value and picked, so each keystroke cancels the previous run, even
    // while it is still in its delay; only the last text reaches the geocoder.
    LaunchedEffect(value, picked) {
        suggestions = emptyList()
        // A trimmed text shorter than four characters, a matching pick, or no geocoder on the
        // device leaves the list empty.
        if (picked || value.trim().length < 4 || !Geocoder.isPresent()) return@LaunchedEffect
        // Waits for a pause in typing, so the geocoder is not asked at every key.
        delay(600)
        suggestions = withContext(Dispatchers.IO) { geocodedAddresses(context, value.trim()) }
    }
    Column {
        Field(label, value, { onChange(it, null) })
        if (picked) Text("Adresse sélectionnée", color = uiMuted, fontSize = 12.sp)
        suggestions.forEach { suggestion ->
            TextButton(onClick = { onChange(suggestion.address, suggestion) }) { Text(suggestion.address, fontSize = 13.sp) }
        }
    }
}

@Suppress("DEPRECATION")
private fun geocodedAddresses(context: Context, query: String): List<AddressSelection> =
    runCatching {
        // An address with no readable line or without both coordinates is skipped; any exception
        // from the geocoder gives an empty list instead of failing the effect.
        Geocoder(context, Locale.FRANCE).getFromLocationName(query, 5).orEmpty().mapNotNull { address ->
            val text = (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }.joinToString(", ")
            text.takeIf { it.isNotBlank() && address.hasLatitude() && address.hasLongitude() }
                ?.let { AddressSelection(it, address.latitude, address.longitude) }
        }
    }.getOrDefault(emptyList())

/**
 * The destinations this tablet's route sheets already hold, so a usual hospital is picked rather
 * than typed again.
 */
@Composable
fun HospitalDestinationDropdown(label: String, value: String, onSelected: (String) -> Unit) {
    val context = LocalContext.current
    val destinations = remember { knownRouteSheetDestinations(context) }
    if (destinations.isEmpty()) return
    // A value that is not in the list is shown as an empty selection.
    ServiceStringDropdown(label, value.takeIf { it in destinations }.orEmpty(), destinations, onSelected)
}

private fun knownRouteSheetDestinations(context: Context): List<String> {
    // The current sheet comes first, then the archived ones. Duplicates are merged by
    // normalizedClinicalText, so two spellings that normalize alike keep the first one met, before
    // sorting.
    return (listOfNotNull(loadRouteSheet(context)) + loadArchivedRouteSheets(context))
        .flatMap { sheet -> sheet.missions.map { it.destination.trim() } }
        .filter { it.isNotBlank() }
        .distinctBy { normalizedClinicalText(it) }
        .sorted()
}
