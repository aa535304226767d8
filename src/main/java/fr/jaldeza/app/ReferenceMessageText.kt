/*
 * Displays a reference message inside a column in bold 15 sp text, using the uiText colour and
 * padded 14 dp on every side.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.ReferenceMessageText(referenceMessage: String) {
    Text(
        referenceMessage,
        color = uiText,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(14.dp)
    )
}
