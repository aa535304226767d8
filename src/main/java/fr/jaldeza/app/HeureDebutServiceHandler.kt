/*
 * Service-start text callback: builds a copy of the sheet with heureDebutService set to the typed
 * text and submits it through updateSheet.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class HeureDebutServiceHandler(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) { updateSheet(context, sheet, status, sheet.value.copy(heureDebutService = value)) }
}
