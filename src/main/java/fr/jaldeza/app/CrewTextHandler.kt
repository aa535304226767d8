/*
 * Text callback that copies the current route sheet with the typed crew value and hands that copy
 * to updateSheet.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class CrewTextHandler(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) { updateSheet(context, sheet, status, sheet.value.copy(crew = value)) }
}
