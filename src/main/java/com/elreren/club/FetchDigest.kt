package com.elreren.club

import androidx.compose.runtime.MutableState

/** Runs the digest job and stores its summary. */
internal suspend fun fetchDigest(result: MutableState<String?>) {
    val r = Api.call("POST", "api/jobs/digest")
    // Replaces any earlier summary; unchanged if the call throws.
    result.value = operationsSummary(r)
}
