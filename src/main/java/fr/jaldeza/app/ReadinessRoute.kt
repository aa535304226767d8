package fr.jaldeza.app

/**
 * The screen where the point named by a readiness message is corrected, read from the message's
 * leading part name; "" when no screen of the app corrects it (the message is then shown alone).
 */
internal fun readinessRoute(message: String): String = when {
    message.startsWith("Compte rendu") -> "compte_rendu"
    message.startsWith("Chronologie") -> "chronologie_detail"
    else -> ""
}
