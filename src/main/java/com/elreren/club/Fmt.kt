/*
 * Turns JSON timestamps into US-English date and time text and identifier-like names into labels.
 * Values are first normalized to epoch seconds by secs, then multiplied by 1000 for Date. The
 * shared formatters render in the JVM default time zone.
 */
package com.elreren.club

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement

object Fmt {
    private val day = SimpleDateFormat("EEE, MMM d, yyyy", Locale.US)
    private val dayShort = SimpleDateFormat("MMM d, yyyy", Locale.US)
    private val time = SimpleDateFormat("h:mm a", Locale.US)
    private val dayTime = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)
    val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** Epoch seconds; values that look like milliseconds are scaled down. */
    fun secs(j: JsonElement?): Long? = j.long?.let { if (it > 100_000_000_000L) it / 1000 else it }
    fun date(s: Long): String = day.format(Date(s * 1000))
    fun dateShort(s: Long): String = dayShort.format(Date(s * 1000))
    fun time(s: Long): String = time.format(Date(s * 1000))

    /**
     * Non-numeric text is shown unchanged; a missing value gives a dash.
     */
    fun whenOf(j: JsonElement?): String =
        secs(j)?.let { dayTime.format(Date(it * 1000)) }
            ?: j.strOrNull ?: "—"

    fun relative(j: JsonElement?): String {
        val t = secs(j) ?: return "never"
        // A time in the future gives a negative difference, which is below 60 and so reads "just
        // now".
        val diff = System.currentTimeMillis() / 1000 - t
        if (diff < 60) return "just now"
        if (diff < 3600) return "${diff / 60} min ago"
        // e.g. a difference of 7200 gives "2 h ago".
        if (diff < 86400) return "${diff / 3600} h ago"
        // Past 2,592,000 seconds (30 days) the short date is shown.
        if (diff < 2_592_000) return "${diff / 86400} days ago"
        return dateShort(t)
    }

    /**
     * Only the first character is capitalized, e.g. "last_seen-at" gives "Last seen at".
     */
    fun label(s: String): String =
        s.replace('_', ' ').replace('-', ' ')
            .replaceFirstChar { it.uppercase() }
}
