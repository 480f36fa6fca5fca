package com.elreren.club

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Calendar
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Bundles the calendar screen's state so it can be passed as a LazyListScope content lambda. Every
 * call forwards to calendarLazyContent.
 */
private class CalendarLazyContent(
    private val loader: Loader,
    private val ctx: Context,
    private val q: MutableState<String>,
    private val venues: MutableState<JsonArray?>,
    private val stamp: MutableLongState,
    private val venue: MutableState<JsonObject?>,
    private val dayIdx: MutableIntState,
    private val calDay: MutableState<String>,
    private val fp: MutableState<Calendar?>,
    private val se: MutableState<Set<Int>>,
    private val env: MutableState<JsonObject?>,
    private val rows: SnapshotStateList<JsonObject>,
    private val detail: Loader,
    private val act: Action,
    private val onBack: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments follow calendarLazyContent's parameter order, with scope last. Reordering
        // same-typed state, such as loader and detail, would silently swap them.
        calendarLazyContent(
            loader, ctx, q, venues, stamp, venue, dayIdx, calDay, fp, se, env, rows, detail, act, onBack, scope
        )
    }
}
