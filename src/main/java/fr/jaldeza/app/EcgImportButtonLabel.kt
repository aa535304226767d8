package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the button that imports a PDF chosen on the tablet. */
internal class EcgImportButtonLabel(
    private val ecgImportInProgress: MutableState<Boolean>,
) :
    @Composable
    (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Shows progress text while an import runs, because this state is read during composition.
        Text(
            if (ecgImportInProgress.value) "Import ECG en cours…" else "📥 IMPORTER UN PDF ECG",
        )
    }
}

/** Label of the button that collects the reports the PC-ECG500 sent to the receiver. */
@Suppress("UnusedReceiverParameter")
@Composable
internal fun RowScope.EcgImportLabel(ecgImportInProgress: MutableState<Boolean>) {
    // Reads ecgImportInProgress inside the composable, so the label recomposes whenever that
    // flag changes.
    Text(
        if (ecgImportInProgress.value) "Import…" else "RELEVER LES ECG"
    )
}
