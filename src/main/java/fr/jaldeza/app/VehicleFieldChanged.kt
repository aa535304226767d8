/*
 * Handles edits to the vehicle field by passing an updated copy of the sheet to updateSheet.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class VehicleFieldChanged(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>,
) : (String) -> Unit {

    /**
     * Typing here changes only vehicule. The registration number stays as it was.
     */
    override fun invoke(value: String) {
        updateSheet(
            context,
            sheet,
            status,
            sheet.value.copy(vehicule = value)
        )
    }

}
