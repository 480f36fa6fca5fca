/*
 * Action holds Compose-observable busy, error and info state and launches suspend blocks in its
 * scope, turning exceptions into an error message. rememberAction keeps one Action per
 * composition, and rsvpUpdate is a block meant for it.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Owns busy/error/info state for one UI action.
class Action(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)

    fun run(block: suspend () -> Unit): Job = scope.launch {
        // The busy check runs inside the launched coroutine, so a repeat call while busy returns a
        // Job that ends at once.
        if (busy) return@launch
        busy = true
        error = null
        info = null
        try { block() } catch (e: Exception) { error = e.message ?: "Something went wrong." }
        // Reached after the catch, so a failing block still clears busy.
        busy = false
    }
}

@Composable
fun rememberAction(): Action {
    val scope = rememberCoroutineScope()
    return remember { Action(scope) }
}

/** Answers an invitation (going / not_going), then reloads [d] and tells the caller. */
suspend fun Action.rsvpUpdate(id: Int, status: String, d: Loader, onChanged: () -> Unit) {
    Api.call("POST", "api/events/$id/rsvp", body = jobj("status" to status))
    // If the POST throws, the reload and the callback are skipped.
    d.reload()
    onChanged()
}
