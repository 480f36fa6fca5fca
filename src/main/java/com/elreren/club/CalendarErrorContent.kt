/*
 * Fills a lazy list item with the loader's current error through ErrorText; the item scope is
 * unused.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CalendarErrorContent(
    private val events: Loader,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ErrorText(events.error)
    }
}
