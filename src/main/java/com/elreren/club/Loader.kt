package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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

    /** Runs [block] in the loader's scope; a failure becomes [error]. */
    fun launch(block: suspend () -> Unit): Job = scope.launch {
        try { block() } catch (e: Exception) { error = e.message ?: "Something went wrong." }
    }
}

/** A [Loader] on the composition's scope, loaded on entry and again whenever a key changes. */
@Composable
fun rememberLoader(vararg keys: Any?, fetch: suspend () -> JsonElement): Loader {
    val scope = rememberCoroutineScope()
    val latest = rememberUpdatedState(fetch)
    val loader = remember { Loader(scope) { latest.value() } }
    LaunchedEffect(*keys) { loader.reload() }
    return loader
}

/** The top of a loaded list: a spinner while loading and the last error. */
@Composable
fun Loader.listHeader() {
    if (loading) LoadingRow()
    ErrorText(error)
}

/** Shown when a loaded item is absent: nothing while loading, the error, or that it is gone. */
@Composable
fun Loader.MissingOrError() {
    if (!loading && error == null) Muted("That's no longer there.")
}
