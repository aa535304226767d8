package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Renders nothing: this build offers no purchase UI.
@Composable
fun PlaySubscriptionPanel(
    context: Context,
    serverUrl: String,
    deviceId: String,
    deviceToken: String,
    showPurchase: Boolean,
    onAccess: (JSONObject) -> Unit,
    onSync: () -> Unit,
) {
}
