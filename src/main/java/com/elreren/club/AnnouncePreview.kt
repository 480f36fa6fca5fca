/*
 * Posts the current text and opt-out override to the admin announce endpoint as a dry run, then
 * writes an audience summary into preview.
 */
package com.elreren.club

import androidx.compose.runtime.MutableState

/** Dry-run preview of who an announcement would reach. */
internal suspend fun fetchAnnouncePreview(
    text: MutableState<String>, overrideOptOut: MutableState<Boolean>, preview: MutableState<String?>,
) {
    val payload = jobj(
        "body" to text.value,
        "dryRun" to true,
        "overrideOptOut" to overrideOptOut.value,
    )
    val r = Api.call("POST", "api/admin/announce", body = payload)
    // Replaces any earlier preview with the audience_size and preview fields from the response.
    preview.value = "Would go to ${r["audience_size"].str} members:\n\n${r["preview"].str}"
}
