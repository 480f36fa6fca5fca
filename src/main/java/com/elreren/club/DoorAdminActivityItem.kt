/*
 * Shows the door activity pane as a lazy-list item through Placeholder, passing the loader's
 * loading flag and a fixed empty-state message.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Loading/empty placeholder for the door activity pane.
class DoorAdminActivityItem(
    private val loader: Loader,
) : @Composable (LazyItemScope) -> Unit {
        @Composable
    override fun invoke(item: LazyItemScope) {
        Placeholder(loader.loading, "No door activity recorded yet.")
    }
}
