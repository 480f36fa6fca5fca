package com.elreren.club

import androidx.compose.runtime.MutableState

internal suspend fun sendIssueKey(onDone: (String) -> Unit,
    memberId: MutableState<Int?>, first: MutableState<String>,
    last: MutableState<String>, email: MutableState<String>) {
    // Read the fields before the suspending call so edits made while it runs don't change the
    // request.
    val f = first.value
    val l = last.value
    val fromInput = email.value
    // Blank fields are sent as null, which issues the member their own key.
    val res = Api.call("POST", "api/admin/door", body = jobj(
        "action" to "issue",
        "memberId" to memberId.value,
        "firstName" to f.ifBlank { null },
        "lastName" to l.ifBlank { null },
        "email" to fromInput.ifBlank { null }))
    // The address comes from the response, not from the input.
    onDone("Phone key sent to ${res["key"]["holderEmail"].str}.")
    Nav.pop()
}
