/*
 * Builds the card for messaging a lost-and-found poster: a draft bound to shared state and a
 * button that posts it to the item's contact endpoint.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.serialization.json.JsonElement

internal fun LostFoundContactItem(item: JsonElement, act: Action, id: Int, msg: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
      Card {
    Text(if (item["kind"].str == "lost") "Found it? Tell them" else "Is it yours?", fontWeight = FontWeight.SemiBold)
    Field("Message", msg.value, { msg.value = it }, minLines = 3)
    // Disabled while the draft is blank; the draft is cleared and "Sent." shown only after the
    // call returns, since both follow it in the block.
    PrimaryButton("Send through the club", act.busy, enabled = msg.value.isNotBlank(),
        onClick = { act.run { Api.call("POST", "api/lost-found/$id/contact", body = jobj("message" to msg.value)); msg.value = ""; act.info = "Sent." } })
}
}
