/*
 * Renders the phone-key form: a member picker, optional name and email fields for someone else, an
 * error line and a send button. The caller owns the state holders, and the button passes those
 * same holders to sendIssueKey through act.run.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.serialization.json.JsonElement

@Composable
internal fun ColumnScope.IssueKeyFormColumn(members: List<JsonElement>, act: Action,
                                   onDone: (String) -> Unit,
                                   memberId: MutableState<Int?>,
                                   first: MutableState<String>,
                                   last: MutableState<String>,
                                   email: MutableState<String>) {
    // Each member becomes an (id, label) pair, and members whose hasEmail is false get a suffix:
    // id 7 "Ana" without email shows "Ana (no email)".
    Choice("Member", members.map { (it["id"].int) to (it["name"].str + if (it["hasEmail"].bool) "" else " (no email)") }, memberId.value) { memberId.value = it }
    Muted("For a spouse or family member, fill these in. Leave them blank to send the member their own key.")
    Field("First name", first.value, onValueChange = { first.value = it })
    Field("Last name", last.value, onValueChange = { last.value = it })
    Field("Send invitation to", email.value, keyboardType = KeyboardType.Email, onValueChange = { email.value = it })
    ErrorText(act.error)
    // Stays disabled until a member is picked, so memberId is set whenever a send starts.
    PrimaryButton("Send phone key", act.busy, enabled = memberId.value != null) {
        act.run { sendIssueKey(onDone, memberId, first, last, email) }
    }
}
