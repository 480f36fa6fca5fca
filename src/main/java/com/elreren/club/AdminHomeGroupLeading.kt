/*
 * Puts an accent pill with the open count beside the service pane's row, only when above zero.
 */
package com.elreren.club

import androidx.compose.runtime.Composable

class AdminHomeGroupLeading(private val pane: String, private val open: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (pane == "service") if (open > 0) Pill(open.toString(), Palette.accent)
    }
}
