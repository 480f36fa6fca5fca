/*
 * Deletes the key by its id through the API, notes success, then reloads.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

suspend fun deleteDoorKey(
    k: JsonElement?,
    act: Action,
    d: Loader,
) {
    Api.call("DELETE", "api/door-keys/${k.get("id").int}")
    act.info = "Key turned off."
    d.reload()
}
