/*
 * Shows a card for linking a door person to a portal member through a choice bound to the shared
 * memberId state. Saving runs saveDoorLink through the action.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import kotlinx.serialization.json.JsonElement

internal class DoorPersonItem(
    private val members: List<JsonElement>,
    private val p: JsonElement,
    private val act: Action,
    private val onChanged: () -> Unit,
    private val memberId: MutableState<Int?>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        Card {
            Text("Portal member", fontWeight = FontWeight.SemiBold)
            // The null key is "Not linked"; leaving memberId null makes saveDoorLink unlink the
            // currently linked member instead.
            val opts = listOf<Pair<Int?, String?>>(null to "Not linked") +
                members.map { m -> m["id"].int to m["name"].str }
            var linked by memberId
            Choice("Member", opts, linked) { v -> linked = v }
            val suggest = p["suggest"]["name"].strOrNull
                .takeIf { it != null && p["linkedMember"].isNull }
            suggest?.let { Muted("Suggested: $it") }
            PrimaryButton("Save link", act.busy) { act.run { saveDoorLink(p, onChanged, act, memberId) } }
        }
    }
}

@Composable
internal fun DoorPersonCardItem(person: JsonElement, act: Action, removing: MutableState<JsonElement?>) {
    // with puts DoorPersonCards in scope so its ColumnScope extension can be called from inside
    // the Card's column content.
    Card { with(DoorPersonCards(person, act, removing)) { invoke() } }
}
