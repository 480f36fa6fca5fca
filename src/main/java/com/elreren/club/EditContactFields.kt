/*
 * Renders name, email and phone inputs that write straight into caller-owned states, so
 * saveContact always reads the latest typed values. It also shows the action's error, and its Save
 * button runs the save inside the action. The caller keeps the states and decides when saving is
 * allowed via canSave.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun EditContactFields(
    act: Action,
    onSaved: () -> Unit,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    canSave: Boolean = true,
) {
    Field("Name", name.value, { name.value = it })
    Field("Email", email.value, { email.value = it }, keyboardType = KeyboardType.Email)
    Field("Phone", phone.value, { phone.value = it }, keyboardType = KeyboardType.Phone)
    Muted("Your phone number is also how WhatsApp messages from the club reach you.")
    ErrorText(act.error)
    // The save runs inside act.run, and act.busy and canSave are passed into the button.
    PrimaryButton("Save", act.busy, canSave) { act.run { saveContact(onSaved, name, email, phone) } }
}
