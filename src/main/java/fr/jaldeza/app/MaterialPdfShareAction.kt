/*
 * Finishes a PDF build: it clears the progress flag and reports a creation failure when no file
 * was produced. Otherwise it tries to share the file and reports that it is ready or that no app
 * could open it.
 */
package fr.jaldeza.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.io.File

class MaterialPdfShareAction(
    private val pdf: File?,
    private val formScope: ColumnScope,
    private val pdfInProgress: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val context: Context,
    private val title: String
) : () -> Unit {
  override fun invoke() {
    pdfInProgress.value = false
    val file = pdf ?: run {
      status.value = "Impossible de créer le PDF du contrôle."
      return
    }
    // Any exception from sharing is caught and shown as the open failure instead of being thrown.
    runCatching { shareOperationalPdf(context, file, title) }
      .onSuccess { status.value = "Contrôle matériel et véhicule prêt à être imprimé ou partagé." }
      .onFailure { status.value = "PDF créé, mais aucune application n'a pu l'ouvrir." }
  }
}
