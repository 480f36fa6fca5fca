/*
 * Renders an empty-list placeholder that shows "No messages." together with the loader's loading
 * flag.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessagesAdminEmptyItem(private val loader: Loader) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Placeholder(loader.loading, "No messages.")
    }
}
