package com.elreren.club

internal suspend fun doorKeyResend(id: Int?, act: Action, d: Loader) {
    val s = "api/door-keys/" + id
    val pairs = arrayOf("action" to "resend")
    // setInfo and reload run only if the POST returns without throwing.
    Api.call("POST", s, body = jobj(*pairs))
    act.info = "Invitation sent again."
    d.reload()
}
