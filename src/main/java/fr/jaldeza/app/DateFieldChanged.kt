/*
 * Handles edits to the date field by passing an updated copy of the sheet to updateSheet.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DateFieldChanged(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        // copy replaces only date and keeps every other field of the current sheet.
        updateSheet(
            context,
            sheet,
            status,
            sheet.value.copy(date = value)
        )
    }

}
