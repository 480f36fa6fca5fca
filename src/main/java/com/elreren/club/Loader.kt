package com.elreren.club

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Holds the result of [fetch] as Compose state; [reload] runs it in [scope].
 */
class Loader(
    private val scope: CoroutineScope,
    private val fetch: suspend () -> JsonElement,
) {
    var data: JsonElement? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)
    var loading by mutableStateOf(false)

    fun reload(): Job = scope.launch {
        loading = true
        try {
            // On failure the previous data is kept and shown alongside the new error.
            data = fetch()
            error = null
        } catch (e: Exception) {
            error = e.message ?: "Something went wrong."
        }
        // Also reached after a caught failure, so loading clears either way.
        loading = false
    }
}
