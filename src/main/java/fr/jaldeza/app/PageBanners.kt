/*
 * Draws card banners across the top of a page, each with a bold coloured message and its action
 * buttons at the end of one row. PageBanner lays out the card. AppUpdateBanner, ThemePreviewBanner
 * and TabletActivationBanner each choose the text, colour and buttons. AppUpdateBanner switches
 * both its message and its button label on inProgress. ThemePreviewBanner leaves out its APPLIQUER
 * button when canApply is false.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun PageBanner(message: String, color: Color, actions: @Composable RowScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(
            Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // With weight(1f) the message takes whatever width the buttons leave, so a long
            // message wraps onto more lines instead of pushing the buttons out of the card.
            Text(message, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The actions run in the Row's scope, so each banner's buttons sit after the message
            // with 8 dp between them.
            actions()
        }
    }
}

/** The button stays clickable during a download: UpdateBannerAction ignores those clicks. */
@Composable
fun AppUpdateBanner(update: AvailableAppUpdate, inProgress: Boolean, onClick: () -> Unit) {
    PageBanner(
        if (inProgress) "Téléchargement de la version ${update.versionName}…"
        else "Nouvelle version disponible : ${update.versionName}",
        uiBlue
    ) {
        // The label follows the same inProgress flag as the message, so both change together when
        // a download starts.
        Button(onClick = onClick) { Text(if (inProgress) "TÉLÉCHARGEMENT…" else "METTRE À JOUR") }
    }
}

/** Apply is offered only when the administrator has not locked the theme. */
@Composable
fun ThemePreviewBanner(theme: AmbuThemeDefinition, canApply: Boolean, onApply: () -> Unit, onDismiss: () -> Unit) {
    PageBanner("Aperçu du thème « ${theme.name} »", uiText) {
        // Only ANNULER remains when canApply is false.
        if (canApply) Button(onClick = onApply) { Text("APPLIQUER") }
        TextButton(onClick = onDismiss) { Text("ANNULER") }
    }
}

@Composable
fun TabletActivationBanner(onClick: () -> Unit) {
    PageBanner("Tablette non activée : aucun envoi au serveur n'est possible.", uiOrange) {
        // The label is drawn by TabletButtonText, which receives this Button's RowScope.
        Button(onClick = onClick) { TabletButtonText(this) }
    }
}
