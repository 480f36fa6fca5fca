package com.elreren.club

import androidx.compose.runtime.MutableState

/** Posts the notice, reports the estimated delivery, then resets the form. */
internal suspend fun sendNotice(
    act: Action, d: Loader, subject: MutableState<String>, body: MutableState<String>,
) {
    val payload = jobj("subject" to subject.value, "body" to body.value)
    val r = Api.call("POST", "api/admin/notices", body = payload)
    act.info = "Sending to ${r["total"].str} members, about ${r["estimated_minutes"].str} minutes."
    // Cleared only after the POST returns, so a call that throws leaves the typed subject and body
    // in place.
    subject.value = ""; body.value = ""
    d.reload()
}
