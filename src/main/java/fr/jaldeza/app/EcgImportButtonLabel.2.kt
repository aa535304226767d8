package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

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
