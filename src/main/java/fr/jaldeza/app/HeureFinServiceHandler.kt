/*
 * Service-end text callback: heureFinService on a copied sheet takes the typed text, and
 * updateSheet receives that copy with context and status.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class HeureFinServiceHandler(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) { updateSheet(context, sheet, status, sheet.value.copy(heureFinService = value)) }
}
