/*
 * Draws one message row by taking the JSON element at the given index and rendering it as a
 * MessagesAdminMessageCard inside a Card.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class MessagesAdminItemContent(private val items: List<JsonElement>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val element = items[index]
        Card { MessagesAdminMessageCard(element)(this) }
    }
}
