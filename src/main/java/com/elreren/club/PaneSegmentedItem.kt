/*
 * Renders a list item with a Segmented control over the keys requests and lostfound, writing the
 * chosen key into the shared pane state.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PaneSegmentedItem(
    private val pane: MutableState<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        Segmented(
            listOf("requests" to "Requests", "lostfound" to "Lost & Found"),
            pane.value,
            { pane.value = it },
        )
    }

}
