/*
 * Draws one blackout from a JSON list as a card row in an admin lazy list, with a Delete text that
 * records the blackout in shared state.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonElement
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier

@Composable fun LazyItemScope.BlackoutsAdminItem(i: Int, items: List<JsonElement>, loader: Loader, deleting: MutableState<JsonElement?>) {
    val it = items[i]
    // The title and ISO date come from the JSON fields, and the last lambda launches
    // deleteBlackout on the loader.
    Card { ListRow(it["title"].str, prettyIso(it["date"].str),
        { BlackoutsTrailing(it, deleting) }) { loader.launch { deleteBlackout(it, loader) } } }
}

// The row's "Delete", which marks the blackout for the confirm.
@Composable
fun BlackoutsTrailing(blackout: JsonElement, deleting: MutableState<JsonElement?>) {
    Text("Delete", Modifier.clickable { deleting.value = blackout }, color = Palette.accent)
}
