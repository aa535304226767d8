/*
 * Turns a tap on a diagnostic action into its effect, chosen by the action's route: showing
 * activation, bumping a self-test counter, opening an Android settings screen, or passing the
 * route to the navigation callback. It changes only the Compose states and callback it receives,
 * so the caller owns that state.
 */
package fr.jaldeza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DiagnosticActionClick(
    private val action: TerrainAction,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val selectedDiagnostic: MutableState<TechnicalDiagnostic?>,
    private val showActivation: MutableState<Boolean>,
    private val selfTestGeneration: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The selected diagnostic is cleared before any branch runs, so every action also closes
        // the open diagnostic.
        selectedDiagnostic.value = null
        when (action.route) {
            "activation" -> showActivation.value = true

            "retest" -> selfTestGeneration.intValue = selfTestGeneration.intValue + 1

            // A null route means the action opens a system settings screen named by its setting
            // key.
            null ->
                {
                    // Any setting key outside the listed ones, including null, lands on the main
                    // settings screen.
                    val intent = when (action.setting) {
                        "network" -> Intent(Settings.ACTION_WIRELESS_SETTINGS)

                        "battery" -> Intent(Intent.ACTION_POWER_USAGE_SUMMARY)

                        "storage" -> Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)

                        "install" -> Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.packageName)
                        )

                        "app" -> Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.packageName)
                        )

                        "clock" -> Intent(Settings.ACTION_DATE_SETTINGS)

                        else -> Intent(Settings.ACTION_SETTINGS)
                    }
                    // Falls back to the general settings screen when the specific one cannot be opened.
                    val opened = runCatching {
                        context.startActivity(intent)
                    }.isSuccess ||
                        runCatching {
                            context.startActivity(Intent(Settings.ACTION_SETTINGS))
                        }.isSuccess
                    // The message is shown only when both the chosen screen and the fallback
                    // failed to start.
                    if (!opened) {
                        Toast.makeText(
                            context,
                            "Ouvrez les réglages Android puis relancez le contrôle.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            else -> onNavigate(action.route)
        }
    }
}
