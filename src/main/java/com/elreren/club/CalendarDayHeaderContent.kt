/*
 * Renders a day label as a section title in a lazy list item; the item scope is unused.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CalendarDayHeaderContent(
    private val day: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionTitle(day)
    }
}
