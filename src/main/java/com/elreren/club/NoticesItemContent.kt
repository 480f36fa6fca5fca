/*
 * Shows the notice at index i inside a card.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

/** Renders the i-th notice as a card. */
@Composable
private fun LazyItemScope.NoticesItemContent(items: List<JsonElement>, act: Action, d: Loader, i: Int) {
    val n = items[i]
    // NoticesDetail returns a lambda, which is invoked with the card's scope.
    Card { NoticesDetail(n, act, d)(this) }
}
