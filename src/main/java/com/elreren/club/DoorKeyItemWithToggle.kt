/*
 * Renders a door key card with a "Turn off" button: the class takes the key at the index and
 * passes it, along with the shared action, loader and turningOff state, to DoorKeyRowContent,
 * which shows the key, offers the button only when canRevoke is true, and shows act's error.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

private class DoorKeyItemWithToggle(
    private val items: List<JsonElement>,
    private val act: Action,
    private val d: Loader,
    private val turningOff: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val k = items[index]
        Card {
            DoorKeyRowContent(k, act, d, turningOff)
        }
    }
}

// A key row with "Turn off", which marks the key's id in turningOff for the confirm.
@Composable
internal fun DoorKeyRowContent(k: JsonElement, act: Action, d: Loader, turningOff: MutableState<Int>) {
    DoorCardContent(k)
    // When the key has no numeric id, the button writes 0 into turningOff.
    if (k["canRevoke"].bool) TextButton(onClick = { turningOff.value = k["id"].int ?: 0 }) { Text("Turn off") }
    ErrorText(act.error)
}
