/*
 * Renders DoorPerson for one element with the members list taken from the loader's data, plus a
 * callback that reloads the loader.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

private class DoorPersonRow(
    private val element: JsonElement,
    private val loader: Loader,
) {
    @Composable
    operator fun invoke() {
        val members = getList(get(loader.data, "members"))
        DoorPerson(element, members, {
            loader.reload()
        })
    }
}
