/*
 * Posts a door-key invitation, reports the trimmed address, resets email and family, then reloads.
 */
package com.elreren.club

import androidx.compose.runtime.MutableState

suspend fun sendDoorKeyInvite(
    act: Action,
    d: Loader,
    first: MutableState<String>,
    last: MutableState<String>,
    email: MutableState<String>,
    family: MutableState<Boolean>,
) {
    val body = jobj(
        "firstName" to first.value,
        "lastName" to last.value,
        "email" to email.value.trim(),
    )
    Api.call("POST", "api/door-keys", body = body)
    act.info = "Invitation sent to ${email.value.trim()}."
    family.value = false
    email.value = ""
    d.reload()
}
