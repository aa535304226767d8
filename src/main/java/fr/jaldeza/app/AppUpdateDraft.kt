package fr.jaldeza.app

// Returns why an app update must wait for the draft, or null when it may proceed.
internal fun appUpdateDraftBlockReason(
    awaitingDraftChoice: Boolean,
    closed: Boolean,
    currentGeneration: Boolean,
    saveDraft: () -> Boolean,
): String? = when {
    awaitingDraftChoice -> "Choisissez d’abord quoi faire du brouillon retrouvé."
    !currentGeneration -> "Le dossier a changé ou sa sauvegarde est suspendue. Vérifiez le brouillon avant la mise à jour."
    mayAutosaveDraft(awaitingDraftChoice, closed) && !saveDraft() -> "Le brouillon n’a pas pu être enregistré. Vérifiez la sauvegarde puis réessayez la mise à jour."
    else -> null
}
