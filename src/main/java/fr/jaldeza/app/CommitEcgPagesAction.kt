package fr.jaldeza.app

import android.content.Context
import androidx.compose.runtime.MutableState

/** The photos screen's commitEcgPages: adds the pages of an imported ECG with their original. */
internal class CommitEcgPagesAction(
    private val draftGeneration: Long,
    private val context: Context,
    private val bilan: MutableState<BilanData>,
) : (EcgImportScope, List<PhotoItem>) -> Boolean {
    override fun invoke(scope: EcgImportScope, pages: List<PhotoItem>): Boolean =
        commitPhotosChange(context, bilan, draftGeneration) { bilanWithEcgPages(it, scope, pages) }
}
