package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EcgImportButtonLabel(
    private val ecgImportInProgress: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope, ) {
        // Reads ecgImportInProgress inside the composable, so the label recomposes whenever that
        // flag changes.
        Text(
            if (ecgImportInProgress.value) "Import…" else "RELEVER LES ECG"
        )
    }
}
