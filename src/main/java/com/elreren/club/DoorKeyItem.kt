package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

private class DoorKeyItem(private val items: List<JsonElement>) : Any() {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; each key gets its own Card.
        val k = items[index];
        Card {
            DoorCardContent(k)
        }
    }
}
