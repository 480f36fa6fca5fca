package com.elreren.club

import kotlinx.serialization.json.JsonElement

private suspend fun deleteDoorKey(
    k: JsonElement,
    act: Action,
    d: Loader,
) {
    // The key's "id" is read as an int to build the DELETE path.
    Api.call("DELETE", "api/door-keys/${getInt(get(k, "id"))}")
    act.info = "Key turned off."
    // If Api.call throws, the message and the reload are skipped.
    d.reload()
}
