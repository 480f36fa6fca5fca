package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonElement

/**
 * i must be a valid index into items; items[i] throws otherwise.
 */
@Composable fun LazyItemScope.BlackoutsAdminItem(i: Int, items: List<JsonElement>, loader: Loader, deleting: MutableState<JsonElement?>) {
    val it = items[i]
    // The delete lambda runs on the loader's launch. The trailing slot gets the shared deleting
    // state.
    Card { ListRow(it["title"].str, prettyIso(it["date"].str),
        { BlackoutsTrailing(it, deleting) }) { loader.launch { deleteBlackout(it, loader) } } }
}
