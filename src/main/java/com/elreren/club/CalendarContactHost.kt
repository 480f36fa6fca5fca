/*
 * Sends the text in msg to the event's contact-host endpoint, then empties msg and reports success
 * through act.
 */
package com.elreren.club

import androidx.compose.runtime.MutableState

private suspend fun contactHostEvent(eventId: Int, act: Action, msg: MutableState<String>) {
    val text = msg.value
    Api.call("POST", "api/events/$eventId/contact-host", body = jobj("message" to text))
    // If Api.call throws, these lines are skipped, so the typed text stays in msg.
    msg.value = ""
    act.info = "Sent to the host."
}
