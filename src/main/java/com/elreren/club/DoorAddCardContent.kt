/*
 * Shows the add-card screen for the loaded members, then stores its result string as the action's
 * info and reloads the data.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable internal fun DoorAddCardContent(loader: Loader, action: Action) {
    AddCardScreen(loader.data["members"].list,
        remember(action, loader) { { r: String -> action.info = r; loader.reload() } })
}
