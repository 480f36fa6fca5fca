/*
 * PATCHes the profile with the three field values, then calls onSaved and pops navigation; a
 * throwing call skips both.
 */
package com.elreren.club

import androidx.compose.runtime.MutableState

suspend fun saveContact(onSaved: () -> Unit, name: MutableState<String>, email: MutableState<String>, phone: MutableState<String>) {
    Api.call("PATCH", "api/profile", body = jobj("displayName" to name.value, "email" to email.value, "phone" to phone.value))
    onSaved()
    Nav.pop()
}
