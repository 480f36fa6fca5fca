package com.elreren.club

internal suspend fun doorKeyRetry(id: Int?, act: Action, d: Loader) {
    val s = "api/door-keys/" + id
    val pairs = arrayOf("action" to "retry")
    // setInfo and reload run only if the POST returns without throwing.
    Api.call("POST", s, body = jobj(*pairs))
    act.info = "Key sent."
    d.reload()
}
