package com.elreren.club

internal suspend fun doorKeyResend(id: Int?, act: Action, d: Loader) {
    // The info and reload come only if the POST returns without throwing.
    Api.call("POST", "api/door-keys/" + id, body = jobj("action" to "resend"))
    act.info = "Invitation sent again."
    d.reload()
}
