package com.elreren.club

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

// Links the chosen member to the door person; with no member chosen, unlinks the currently linked one.
suspend fun saveDoorLink(
    p: JsonElement,
    onChanged: () -> Unit,
    act: Action,
    memberId: MutableState<Int?>,
) {
    // This is null when the person has no linked member.
    val linked = p["linkedMember"]["id"].int
    // When neither branch applies, no request is sent, but onChanged still runs and "Saved." is
    // still shown.
    when {
        memberId.value != null -> Api.call("POST", "api/admin/door/people", body = jobj(
            "memberId" to memberId.value,
            "pdkPersonId" to p["pdkPersonId"].str,
        ))
        linked != null -> Api.call("POST", "api/admin/door/people", body = jobj(
            "memberId" to linked,
            "pdkPersonId" to JsonNull,
        ))
    }
    onChanged()
    act.info = "Saved."
}
