/*
 * Holds the pure checks that gate a support submission; submitSupportReport calls allowed before
 * saving the pending row and receiptMatches after the server replies.
 */
package fr.jaldeza.app

object SupportSubmissionPolicy {
    /**
     * Every condition must hold, and a blank device id is rejected even when both sides match.
     */
    fun allowed(
        consent: Boolean,
        draftDevice: String,
        currentDevice: String,
        draftServer: String,
        currentServer: String,
        networkPermission: Boolean,
    ): Boolean =
        consent &&
            networkPermission &&
            draftDevice.isNotBlank() &&
            draftDevice == currentDevice &&
            draftServer == currentServer &&
            currentServer.startsWith("https://")

    fun receiptMatches(requestId: String, receivedId: String, ticket: String): Boolean =
        requestId == receivedId && ticket == "AND-$requestId"
}
