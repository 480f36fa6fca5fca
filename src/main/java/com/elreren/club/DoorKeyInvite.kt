package com.elreren.club

internal suspend fun doorKeyInvite(act: Action, d: Loader) {
    // Sends an empty JSON object as the body; the info and reload come only after the call returns.
    Api.call("POST", "api/door-keys", body = jobj())
    act.info = "Invitation sent. Check your email for a message from ProdataKey."
    d.reload()
}
