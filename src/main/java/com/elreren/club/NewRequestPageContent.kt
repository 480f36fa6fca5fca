/*
 * Renders NewRequestScreen with a callback that reloads the requests loader when invoked.
 */
package com.elreren.club

import androidx.compose.runtime.Composable

private class NewRequestPageContent(
    private val requests: Loader,
) {
    @Composable
    fun invoke() {
        NewRequestScreen { requests.reload() }
    }

}
