/*
 * Sends a DELETE for the blackout's id, then reloads the loader's data.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

internal suspend fun deleteBlackout(blackout: JsonElement, loader: Loader) {
    Api.call("DELETE", "api/admin/blackouts/${blackout["id"].int}")
    loader.reload()
}
