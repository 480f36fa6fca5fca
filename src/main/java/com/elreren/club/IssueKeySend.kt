package com.elreren.club

import androidx.compose.runtime.MutableState

internal suspend fun sendIssueKey(onDone: (String) -> Unit,
    memberId: MutableState<Int?>, first: MutableState<String>,
    last: MutableState<String>, email: MutableState<String>) {
    // Blank fields are sent as null, which issues the member their own key.
    val res = Api.call("POST", "api/admin/door", body = jobj(
        "action" to "issue",
        "memberId" to memberId.value,
        "firstName" to first.value.ifBlank { null },
        "lastName" to last.value.ifBlank { null },
        "email" to email.value.ifBlank { null }))
    // The address comes from the response, not from the input.
    onDone("Phone key sent to ${res["key"]["holderEmail"].str}.")
    Nav.pop()
}
