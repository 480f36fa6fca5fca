/*
 * Renders the members-list row at the given index as a card, passing the card's column scope into
 * that member's card content.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

class MembersAdminItemContent(private val items: List<JsonElement>, private val loader: Loader) :
  @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    Card { MemberCardContent(items[index], loader)(this) }
  }
}
