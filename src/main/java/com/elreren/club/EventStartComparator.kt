/*
 * Orders event JSON objects by startsAt ascending; when getLong yields null, startsAt counts as 0.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

private class EventStartComparator<T> : Comparator<JsonElement> {
    override fun compare(o1: JsonElement, o2: JsonElement): Int {
        val a = getLong(get(o1, "startsAt")) ?: 0L
        val b = getLong(get(o2, "startsAt")) ?: 0L
        // Example: startsAt 5 against null compares 5 with 0, so the event without a start sorts
        // first.
        return compareValues(a, b)
    }
}
