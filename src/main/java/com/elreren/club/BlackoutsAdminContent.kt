/*
 * Shows the blackout form in create mode and reloads the loader after a save.
 */
package com.elreren.club

import androidx.compose.runtime.Composable

class BlackoutsAdminContent(private val loader: Loader) : AdminContent {
    @Composable
    override fun Content() {
        BlackoutFormCard(blackout = null) { loader.reload() }
    }
}
