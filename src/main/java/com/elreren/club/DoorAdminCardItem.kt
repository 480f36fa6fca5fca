/*
 * Draws the door admin card as a lazy-list item from a Loader's data and an Action's messages.
 * When the data marks the door as configured, it shows three counts and two buttons that push Nav
 * screens given the same loader and action. Otherwise it shows a notice once any data has loaded.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The door panel: live status counts plus the admin controls.
class DoorAdminCardItem(
    private val loader: Loader,
    private val action: Action,
) : @Composable (LazyItemScope) -> Unit {
        @Composable
    override fun invoke(item: LazyItemScope) {
        Card {
            // Reads nested values through get, with counts under "counts" and linked members at
            // the top level.
            if (get(loader.data, "configured").bool) {
                Row {
                    Stat("Active keys", get(get(loader.data, "counts"), "active").str, Modifier.weight(1f))
                    Stat("Invited", get(get(loader.data, "counts"), "invited").str, Modifier.weight(1f))
                    Stat("Linked members", get(loader.data, "linkedMembers").str, Modifier.weight(1f))
                }
            } else if (loader.data != null) {
                // Only say "not connected" once the door status has actually loaded.
                Muted("The door system isn't connected for this club yet.", 14)
            }
            // A loader error comes first, so the action's error shows only when the loader has
            // none.
            ErrorText(loader.error ?: action.error)
            InfoText(action.info)

            // The configured check is repeated here, so the action buttons appear only alongside
            // the stats.
            if (get(loader.data, "configured").bool) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pushed screen gets this card's own loader and action.
                    val onSend = { Nav.push("Send a phone key") { DoorIssueKeysContent(loader, action) } }
                    TextButton(onSend) { Text("Send a phone key") }
                    val onAdd = { Nav.push("Add a card") { DoorAddCardContent(loader, action) } }
                    TextButton(onAdd) { Text("Add a card") }
                }
            }
        }
    }
}
