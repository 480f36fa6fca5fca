/*
 * Renders one door key as a card: DoorKeyItem takes the key at the index from its list and passes
 * it to DoorCardContent, which puts the holder's name and email in a column beside the status
 * pill.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class DoorKeyItem(private val items: List<JsonElement>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the caller must pass an index
        // below items.size.
        val k = items[index]
        Card {
            DoorCardContent(k)
        }
    }
}

// One phone key: who holds it, where the invitation went, and its status.
@Composable
internal fun DoorCardContent(k: JsonElement) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the name column the leftover row width, which keeps the pill at the end
        // of the row.
        Column(Modifier.weight(1f)) {
            Text(k["holderName"].str)
            Muted(k["holderEmail"].str, 12)
        }
        KeyPill(k["status"].str)
    }
}
