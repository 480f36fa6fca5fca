package com.elreren.club

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds the event sections and their display flags as a LazyListScope content lambda for
 * calendarEventItems.
 */
private class CalendarEventsContent(
    private val sections: JsonElement,
    private val busy: Boolean,
    private val showSaveSearch: Boolean,
    private val loader: Loader,
    private val venueName: String,
    private val act: Action,
    private val side: Int,
    private val onBack: () -> Unit,
    private val env: MutableState<JsonObject?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Passes the values captured at construction. A new instance is needed to reflect changed
        // inputs.
        calendarEventItems(
            sections, busy, showSaveSearch, loader, venueName, act, side, onBack, env, scope
        )
    }
}
