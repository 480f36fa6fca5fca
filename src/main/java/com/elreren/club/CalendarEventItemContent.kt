/*
 * Renders the entry at an index of items as an EventCard whose click pushes a detail screen titled
 * with the event's title.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

private class CalendarEventItemContent(
    private val items: List<*>,
    private val events: Loader,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items is untyped, so each entry is cast; an entry that is not a JsonElement throws
        // ClassCastException.
        val item = items[index] as JsonElement
        EventCard(item) {
            Nav.push(getStr(get(item, "title"))) {
                // A missing id falls back to 0, and the callback reloads the events loader
                // whenever the detail screen invokes it.
                EventDetailScreen(getInt(get(item, "id")) ?: 0) { events.reload() }
            }
        }
    }
}
