/*
 * Builds the create-event request from the form's Compose state, sends it as a POST, then runs the
 * caller's callback and leaves the screen. Times are sent as whole epoch seconds. All-day events
 * span local midnight to the last second of that day, and timed events run for a whole number of
 * hours.
 */
package com.elreren.club

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Calendar

internal suspend fun createEvent(
    invited: SnapshotStateList<Int>,
    onCreated: () -> Unit,
    allDay: MutableState<Boolean>,
    startMs: MutableLongState,
    hours: MutableIntState,
    title: MutableState<String>,
    description: MutableState<String>,
    maid: MutableState<Boolean>,
    adults: MutableState<String>,
    kids: MutableState<String>,
    asClub: MutableState<Boolean>,
    invitees: SnapshotStateList<Int>,
    addToCalendar: MutableState<Boolean>,
    joining: MutableState<String>,
    maxGuests: MutableState<String>,
) {
    val s: Long
    val e: Long
    if (allDay.value) {
        // All-day events run from local midnight to the last second of that day
        val cal = Calendar.getInstance().apply { timeInMillis = startMs.longValue }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        s = cal.timeInMillis / 1000
        // The next local midnight, so a day when the clocks change keeps its true length.
        cal.add(Calendar.DAY_OF_MONTH, 1)
        // Subtracting one keeps the end inside the same day: on a 24-hour day, start s gives the
        // next midnight s+86400, so e is s+86399.
        e = cal.timeInMillis / 1000 - 1
    } else {
        // For example, startMs 1_700_000_000_500 gives s 1_700_000_000, and with hours 2, e is
        // s+7200.
        s = startMs.longValue / 1000
        e = s + hours.intValue * 3600L
    }
    val body = jobj(
        "title" to title.value,
        "description" to description.value,
        "startsAt" to s,
        "endsAt" to e,
        "allDay" to allDay.value,
        "maidService" to maid.value,
        "inviteeFamilyIds" to invited.toList(),
        "estimatedAdults" to adults.value.toIntOrNull(),
        "estimatedChildren" to kids.value.toIntOrNull(),
        "hostedByClub" to if (asClub.value) true else null,
        "invitees" to invitees.toList(),
        "addToCalendar" to addToCalendar.value,
        "joining" to joining.value,
        "maxGuests" to maxGuests.value.toIntOrNull(),
    )
    // onCreated and Nav.pop run only after this call returns, so an exception here skips both.
    Api.call("POST", "api/events", body = body)
    onCreated()
    Nav.pop()
}
