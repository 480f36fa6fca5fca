package com.elreren.club

import androidx.compose.runtime.snapshots.SnapshotStateList

/* Sends the message to the concierge and appends its reply as an assistant line. */

suspend fun askConcierge(lines: SnapshotStateList<Pair<String, String>>, msg: String) {
    val o = Api.call("POST", "api/concierge", body = jobj("message" to msg))
    // A missing or non-string reply still appends an assistant line, showing "…".
    lines.add("assistant" to (o["reply"].strOrNull ?: "…"))
}
