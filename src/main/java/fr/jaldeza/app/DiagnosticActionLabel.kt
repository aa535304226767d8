/*
 * Renders a diagnostic action's label as plain text within a row scope.
 */
package fr.jaldeza.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DiagnosticActionLabel(action: TerrainAction) = Text(action.label)
