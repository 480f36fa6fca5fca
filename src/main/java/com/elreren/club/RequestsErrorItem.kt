/*
 * Renders the current error of the requests loader through ErrorText as a single list item.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RequestsErrorItem(
    private val requests: Loader,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        ErrorText(requests.error)
    }

}
