package fr.jaldeza.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal class EquipageSelectedHandler(
    private val sheet: MutableState<RouteSheetData>,
    private val context: Context,
    private val status: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(selected: String) {
        // Si l'ambulancier choisi n'est pas déjà dans le champ, on l'y ajoute,
        // les noms étant séparés par " / ".
        if (sheet.value.equipage.contains(selected, ignoreCase = true).not()) {
            val first = sheet.value.equipage
            // Blank entries are dropped, so an empty field plus "Paul" gives "Paul", not " /
            // Paul".
            val parts = listOf(first, selected).filter { it.isNotBlank() }
            updateSheet(context, sheet, status, sheet.value.copy(equipage = parts.joinToString(" / ")))
        }
    }
}
