/*
 * List item for an empty families list, passing the loader's loading flag along with the no-match
 * message.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FamiliesEmptyItem(private val loader: Loader) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Placeholder(loader.loading, "No families match.")
    }
}
