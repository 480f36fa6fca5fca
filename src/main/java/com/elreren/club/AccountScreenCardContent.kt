/*
 * Renders three text buttons that open the club website and its privacy and support pages through
 * the UriHandler, then shows the muted short name and app version.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler

@Composable
internal fun ColumnScope.AccountScreenCardContent(uri: UriHandler) {
    // Keyed on uri, so each lambda is recreated only when the handler changes.
    val onWebsite = remember(uri) { { uri.openUri(Club.website) } }
    TextButton(onClick = onWebsite) { Text("Club Website") }
    val onPrivacy = remember(uri) { { uri.openUri(Club.website + "/privacy.html") } }
    TextButton(onClick = onPrivacy) { Text("Privacy") }
    val onSupport = remember(uri) { { uri.openUri(Club.website + "/support.html") } }
    TextButton(onClick = onSupport) { Text("Support") }
    Muted(Club.shortName + " " + BuildConfig.VERSION_NAME)
}
