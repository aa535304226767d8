/*
 * Renders a one-line bold status caption for a Compose column slot, choosing both its wording and
 * its colour from the shared assistantQuestionsEnabled flag.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AssistantStatusLabel(
    private val assistantQuestionsEnabled: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Reading the flag's value here subscribes this composable, so toggling it recomposes the
        // label; text and colour test the same value, and maxLines = 1 clips rather than wraps.
        Text(
            if (assistantQuestionsEnabled.value) "👁 ASSISTANT ACTIF" else "◌ QUESTIONS PAUSE",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            color = Color(if (assistantQuestionsEnabled.value) 0xFF8ED8FF else 0xFFB8C0C8),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
