/*
 * Shows NewEventScreen with a callback that reloads the events loader when invoked.
 */
package com.elreren.club

import androidx.compose.runtime.Composable

private class CalendarNewEventContent(
    private val events: Loader,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NewEventScreen { events.reload() }
    }
}
