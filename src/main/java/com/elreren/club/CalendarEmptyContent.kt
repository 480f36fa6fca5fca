/*
 * Fills a lazy list item with the empty-calendar placeholder, passing along the loader's loading
 * flag with the fixed message.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CalendarEmptyContent(
    private val events: Loader,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Placeholder(events.loading, "Nothing on the calendar yet.")
    }
}
