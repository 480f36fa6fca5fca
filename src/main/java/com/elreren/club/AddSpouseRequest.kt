/*
 * Posts a new member-role spouse account for a family to the admin API, then notifies the caller
 * and leaves the screen.
 */
package com.elreren.club

import androidx.compose.runtime.MutableState

internal class AddSpouseRequest(
    private val familyId: Int,
    private val onAdded: () -> Unit,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val pw: MutableState<String>,
    private val wa: MutableState<String>
) {
    suspend operator fun invoke() {
            Api.call("POST", "api/admin/families/$familyId/spouse", body = jobj(
                "displayName" to name.value, "email" to email.value, "password" to pw.value,
                "role" to "member", "phoneE164" to wa.value.ifBlank { null }))
            // Runs only after Api.call returns; if it throws, neither the callback nor the pop
            // happens.
            onAdded(); Nav.pop()
        }
}
