/*
 * Wraps the account links and version text in a Card inside a lazy list item.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

@Composable
internal fun LazyItemScope.AccountScreenCard(uri: UriHandler) {
    Card(content = { AccountScreenCardContent(uri) })
}
