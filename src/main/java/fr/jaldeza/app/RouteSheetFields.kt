/*
 * Lays out the date, vehicle and registration text fields in one row. Each field reads its value
 * from the current sheet and writes back through its own change handler.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * A new handler is built on every recomposition, but each one holds the sheet state itself and
 * reads sheet.value when it runs, so every edit applies to the latest sheet.
 */
@Composable
internal fun RowScope.RouteSheetFields(
    sheet: MutableState<RouteSheetData>,
    context: Context,
    status: MutableState<String>
) {

    // weight(1f) on each of the three fields splits the row's width equally among them.
    Field(
        label = "Date",
        value = sheet.value.date,
        onValueChange = DateFieldChanged(sheet, context, status),
        modifier = Modifier.weight(1f)
    )
    Field(
        label = "Véhicule",
        value = sheet.value.vehicule,
        onValueChange = VehicleFieldChanged(sheet, context, status),
        modifier = Modifier.weight(1f)
    )
    Field(
        label = "Immatriculation",
        value = sheet.value.immatriculation,
        onValueChange = ImmatriculationFieldChanged(sheet, context, status),
        modifier = Modifier.weight(1f)
    )

}
