/*
 * List item showing Placeholder for the requests loader, given its loading flag and a hint for an
 * empty list.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RequestsPlaceholderItem(
    private val requests: Loader,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        Placeholder(requests.loading, "No service requests. Tap + to report something.")
    }

}
