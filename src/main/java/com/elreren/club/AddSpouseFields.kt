/*
 * Draws the add-spouse form: four text fields bound to caller-owned state, the Action's current
 * error, and an Add button. Pressing Add runs an AddSpouseRequest through the Action, which posts
 * the form for this family.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class AddSpouseFields(
    private val act: Action,
    private val familyId: Int,
    private val onAdded: () -> Unit,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val wa: MutableState<String>,
    private val pw: MutableState<String>
) {
    @Composable
    operator fun invoke() { 
        Field("Full name", name.value, { name.value = it })
        Field("Email", email.value, { email.value = it }, keyboardType = KeyboardType.Email)
        Field("WhatsApp, e.g. +13055551234 (optional)", wa.value, { wa.value = it }, keyboardType = KeyboardType.Phone)
        Field("Temporary password (10+ characters)", pw.value, { pw.value = it }, password = true)
        ErrorText(act.error)
        // Add is enabled only when name and email are non-blank and the password has at least 10
        // characters. For example, a 9-character password keeps the button disabled. WhatsApp can
        // stay empty.
        PrimaryButton("Add", act.busy, name.value.isNotBlank() && email.value.isNotBlank() && pw.value.length >= 10) { act.run { AddSpouseRequest(familyId, onAdded, name, email, pw, wa) .invoke()} }
    }
}
