/*
 * Wraps the phone-key form in a Card and passes every argument through unchanged, so the form
 * edits the caller's state holders directly.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

@Composable
internal fun IssueKeyFormItem(members: List<JsonElement>, act: Action,
                     onDone: (String) -> Unit,
                     memberId: MutableState<Int?>, first: MutableState<String>,
                     last: MutableState<String>, email: MutableState<String>) {
    Card { IssueKeyFormColumn(members, act, onDone, memberId, first, last, email) }
}
