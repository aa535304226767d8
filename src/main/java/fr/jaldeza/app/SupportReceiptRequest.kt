package fr.jaldeza.app

import org.json.JSONObject

/** Posts the support report payload and returns the server receipt. */
internal fun supportReceiptRequest(
    server: String,
    auth: Pair<String, String>,
    payload: JSONObject,
): JSONObject =
    supportHttp(server, auth.first, auth.second, "/api/support/reports", payload)
