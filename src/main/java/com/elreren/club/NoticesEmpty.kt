/*
 * Shows the list placeholder text "No notices yet.", passing along the loader's loading flag.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NoticesEmpty(
    val loader: Loader,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Placeholder(
            loader.loading,
            "No notices yet.",
        )
    }
}
