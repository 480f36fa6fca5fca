package com.elreren.club

internal suspend fun doorKeyRetry(id: Int?, act: Action, d: Loader) {
    // The info and reload come only if the POST returns without throwing.
    Api.call("POST", "api/door-keys/" + id, body = jobj("action" to "retry"))
    act.info = "Key sent."
    d.reload()
}
