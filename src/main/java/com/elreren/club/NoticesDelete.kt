package com.elreren.club

import kotlinx.serialization.json.JsonElement

// Deletes the notice on the server, then reloads the list.
internal class NoticesDelete(
    val act: Action,
    val notice: JsonElement,
    val loader: Loader,
): ()->Unit {
    override operator fun invoke() {
        // Inside act.run, the list is reloaded only after the DELETE call, so it reflects the
        // removal.
        act.run {
            Api.call("DELETE", "api/admin/notices/" + getInt(get(notice, "id")))
            loader.reload()
        }
    }
}
