/*
 * Recomputes one mission's invoice annex draft by giving refreshInvoiceAnnexDraft the annex stored
 * under the mission id and a fresh annex built from the mission, the current sheet and the bilan;
 * only the draft state is written here.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

class RouteSheetAnnexRefreshAction(
    private val context: Context,
    private val mission: RouteSheetMission,
    private val bilan: BilanData,
    private val sheetState: MutableState<RouteSheetData>,
    private val annexDraftState: MutableState<InvoiceAnnexData>,
) : () -> Unit {
    override fun invoke() {
        annexDraftState.value = refreshInvoiceAnnexDraft(
            loadInvoiceAnnex(context, mission.id),
            invoiceAnnexFromMission(mission, sheetState.value, bilan),
        )
    }
}
