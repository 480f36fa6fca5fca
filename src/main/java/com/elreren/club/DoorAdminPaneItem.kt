/*
 * Shows the three door-admin tabs as a Segmented control bound to a shared MutableState, whose
 * value holds the selected tab's key.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The Phone keys / People & cards / Activity segmented tabs.
class DoorAdminPaneItem(
    private val paneState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
        @Composable
    override fun invoke(item: LazyItemScope) {
        // Each pair maps a key to its label, and the key is what paneState stores.
        val tabs = listOf("keys" to "Phone keys", "people" to "People & cards", "activity" to "Activity")
        Segmented(tabs, paneState.value) { paneState.value = it }
    }
}
