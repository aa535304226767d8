/*
 * Text callback that replaces the whole equipage field with the typed value, whereas
 * EquipageSelectedHandler appends a name.
 */
package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class EquipageTextHandler(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) { updateSheet(context, sheet, status, sheet.value.copy(equipage = value)) }
}
