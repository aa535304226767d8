/*
 * Decides which features are enabled and which French texts the access banner and the PIN screen
 * show. The choice depends on the app being a Play build, the server flag and the user's access
 * state.
 */
package fr.jaldeza.app

internal const val PLAY_REVIEW_HOSPITAL_ID = "review-google-play-hospital"

/**
 * The server flag must be on. Outside Play it alone decides. Under Play, allowsFeature(key) must
 * also be true, so true, true, false gives false.
 */
internal fun distributionFeatureEnabled(
    playDistribution: Boolean,
    serverEnabled: Boolean,
    access: PlayAccessUi,
    key: String,
): Boolean = serverEnabled && (!playDistribution || access.allowsFeature(key))

/**
 * The first matching branch wins. An active review account therefore never sees trial or
 * subscription text, and a trial outranks hospital authorization.
 */
internal fun playAccessBannerDetail(access: PlayAccessUi): String = when {
    access.reviewMode && access.isActive -> "Mode de revue : données fictives uniquement. Envoi de test possible uniquement vers la destination synthétique, jamais vers un hôpital réel."
    access.reviewMode -> "Accès de revue inactif. Synchronisez vos droits avant le test ; aucun hôpital réel n’est autorisé."
    access.isTrial -> "Essai de 5 jours : bilan local uniquement, aucune transmission serveur. L’assistant clinique et l’aide aux médicaments ne font pas partie de Google Play."
    access.hospitalAuthorized -> "Abonnement Terrain actif : bilan et envoi hospitalier autorisés vers l’établissement rattaché. Aucune aide clinique ou médicamenteuse sur Google Play."
    access.isActive -> "Abonnement Terrain actif : bilan disponible. Envoi hospitalier en attente de configuration de votre CH de secteur par JaldeZa ; aucune acceptation de l’hôpital n’est requise. Aucune aide clinique ou médicamenteuse sur Google Play."
    else -> "Accès Terrain suspendu ou expiré : synchronisez vos droits. Les bilans locaux ne sont pas supprimés."
}

/**
 * When setup is false the locked title is shown, whatever the distribution.
 */
internal fun localPinProtectionTitle(playDistribution: Boolean, setup: Boolean): String = when {
    !setup -> "JALDEZA VERROUILLÉ"
    playDistribution -> "PROTECTION DE L'APPLICATION"
    else -> "PROTECTION DE LA TABLETTE"
}

/**
 * A setup prompt asks the user to create the code. Otherwise the user is asked to enter it, with
 * wording that names either the app or the tablet.
 */
internal fun localPinProtectionMessage(playDistribution: Boolean, setup: Boolean): String = when {
    setup && playDistribution -> "Créez le code confidentiel de cette application. Il sera demandé après deux minutes hors de l'application."
    setup -> "Créez le code confidentiel de cette tablette. Il sera demandé après deux minutes hors de l'application."
    playDistribution -> "Saisissez le code confidentiel d'JaldeZa pour accéder aux bilans."
    else -> "Saisissez le code confidentiel de cette tablette pour accéder aux bilans."
}
