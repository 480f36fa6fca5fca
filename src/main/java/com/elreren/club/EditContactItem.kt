/*
 * Wraps the contact form in a Card, passing every parameter through unchanged, with canSave still
 * defaulting to true.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun EditContactItem(
    act: Action,
    onSaved: () -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    canSave: Boolean = true,
) {
    Card {
        EditContactFields(act, onSaved, name, email, phone, canSave)
    }
}
