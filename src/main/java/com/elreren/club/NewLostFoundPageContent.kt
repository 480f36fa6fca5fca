/*
 * Renders NewLostFoundScreen with a callback that reloads the items loader when invoked.
 */
package com.elreren.club

import androidx.compose.runtime.Composable

private class NewLostFoundPageContent(
    private val items: Loader,
) {
    @Composable
    fun invoke() {
        NewLostFoundScreen { items.reload() }
    }

}
