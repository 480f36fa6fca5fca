/*
 * Shows three dashboard figures in equal-width columns, followed by the loader's error. Two of the
 * figures come from the loader's data and one from the open-request count passed in.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class AdminHomeStats(
    private val vis: Loader,
    private val open: Int
) {
    @Composable
    operator fun invoke() { 
        Row( horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top ) {
            val s = vis.data.get("members").get("active").str
            Stat("Active members", (s.ifBlank { "–" }), Modifier.weight(1f))
            // Shows a dash until the loader has data, even though the count arrives separately. So
            // a count of 0 stays hidden until the data has loaded.
            Stat("Open requests", if (vis.data == null) "–" else open.toString(),
                Modifier.weight(1f))
            val u = vis.data.get("events").get("upcoming").str
            Stat("Upcoming events", u.ifBlank { "–" } , Modifier.weight(1f))
        }
        ErrorText(vis.error)
    }
}
