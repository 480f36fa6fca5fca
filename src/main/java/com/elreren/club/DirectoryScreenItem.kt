/*
 * Works as an index-based lazy-list item: it looks up the JSON element at index i, which must be
 * within items, and routes clicks through DirectoryScreenItemClick.
 */
package com.elreren.club

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonElement

/* One directory entry: a clickable Card wrapping DirectoryScreenItemContent. */

class DirectoryScreenItem(private val items: List<JsonElement>) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val e = items[i]
        // remember(e) keeps one click handler per entry and rebuilds it only when the element at
        // this index changes.
        Card(Modifier.clickable(onClick = remember(e) { DirectoryScreenItemClick(e) })) { DirectoryScreenItemContent(e) }
    }
}
