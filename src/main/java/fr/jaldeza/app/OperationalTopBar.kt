package fr.jaldeza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** How the top bar shows the connection: sends to the server wait while it is not online. */
data class OperationalNetworkAppearance(val label: String, val foreground: Color)

internal fun operationalNetworkAppearance(context: Context): OperationalNetworkAppearance {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = runCatching { manager?.getNetworkCapabilities(manager.activeNetwork) }.getOrNull()
    return when {
        capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
            OperationalNetworkAppearance("HORS LIGNE", uiOrange)
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
            OperationalNetworkAppearance("EN LIGNE", Color(0xFF2E9E5B))
        else -> OperationalNetworkAppearance("RÉSEAU LIMITÉ", uiOrange)
    }
}

/**
 * Menu, connection state and the next chronology stamp of the open bilan. The step button is
 * hidden when no step remains or the bilan is closed, the cases where the action does nothing.
 */
@Composable
fun OperationalTopBar(
    bilan: BilanData,
    onMenu: () -> Unit,
    onScreenChange: (String) -> Unit,
    onChronologyStep: () -> Unit,
) {
    val context = LocalContext.current
    val networkRefresh = remember { mutableIntStateOf(0) }
    DisposableEffect(context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = OperationalTopBarNetworkCallback(networkRefresh)
        // Without the service or the permission the state is read once, at the first drawing.
        val registered = manager != null && runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess
        onDispose { if (registered) runCatching { manager?.unregisterNetworkCallback(callback) } }
    }
    val network = remember(networkRefresh.intValue) { operationalNetworkAppearance(context) }
    val nextStep = if (bilan.bilanCloture) null else nextInterventionChronologyStep(bilan)
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onMenu, content = PhoneInterfaceLabels.menuButtonText)
            // Composable classes are called, not passed: the Compose compiler does not lower them to slots.
            Card { BilanLabel(network)(this) }
            Text(network.label, color = network.foreground, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            if (nextStep != null) Button(onClick = onChronologyStep) { Text(nextStep.buttonLabel) }
        }
        TextButton(
            onClick = { onScreenChange("chronologie_detail") },
            content = PhoneInterfaceLabels.correctTimesButtonText
        )
    }
}
