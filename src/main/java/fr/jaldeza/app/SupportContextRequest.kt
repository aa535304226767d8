package fr.jaldeza.app

import org.json.JSONObject

/** Fetches the support context (scope and company) for the signed-in device. */
internal fun supportContextRequest(server: String, auth: Pair<String, String>): JSONObject =
    supportHttp(server, auth.first, auth.second, "/api/support/context")
