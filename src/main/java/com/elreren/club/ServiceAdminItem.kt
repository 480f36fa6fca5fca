/*
 * Renders one entry of a JSON list of service requests as a clickable card for the admin list. The
 * card shows the request through ServiceRequestItem, and a tap hands the same element and loader
 * to ServiceAdminClick.
 */
package com.elreren.club

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonElement

class ServiceAdminItem(private val items: List<JsonElement>, private val loader: Loader) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        scope.run {
                // Throws if i lies outside the range of items.
                val element = items[i]
                Card(Modifier.clickable {
                    ServiceAdminClick(element, loader)
                }) {
                    ServiceRequestItem(element)(this@run)
                }
            }
    }

}

// Opens the request for the admin; saving reloads the list, deleting also returns to it.
internal fun ServiceAdminClick(e: JsonElement, loader: Loader) =
    Nav.push("Request #${e["id"].int}") { ServiceRequestAdmin(e) { loader.reload() } }
