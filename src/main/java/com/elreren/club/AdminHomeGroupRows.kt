/*
 * Builds one list row per (title, subtitle, pane) triple, with the pane's leading pill beside it
 * and a click that opens that pane.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AdminHomeGroupRows(private val rows: List<Triple<String, String, String>>, private val open: Int) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        for ((i, row) in rows.withIndex()) {
            val (title, sub, pane) = row
            // Dividers go only between rows, so none appears above the first.
            if (i > 0) Divider()
            // remember(pane) keeps the same click lambda across recompositions while the pane is
            // unchanged.
            ListRow(title = title, subtitle = sub, leading = { AdminHomeGroupLeading(pane, open)() }, onClick = remember(pane) { { openAdmin(pane) } })
        }
    }
}
