/*
 * Opens the preview only when the document's file still exists on disk; otherwise the preview
 * state is left as it was and a status message reports the missing file.
 */
package fr.jaldeza.app

import androidx.compose.runtime.MutableState
import java.io.File

class RouteSheetDocumentPreviewAction(
    private val document: PhotoItem,
    private val routeDocumentPreviewState: MutableState<PhotoItem?>,
    private val statusState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (File(document.path).isFile) {
            routeDocumentPreviewState.value = document
        } else {
            statusState.value = "Ce document n'est plus présent sur la tablette."
        }
    }
}
