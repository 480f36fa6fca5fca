/*
 * Renders the edit form for one member as four text fields and four toggles, each reading and
 * writing one MutableState passed in by the caller, so the caller owns the edited values. The Save
 * button builds a MemberEditSave inside act.run and invokes it at once, passing the member JSON,
 * id, loader and those same state objects. Because the states are passed as objects rather than
 * copied values, the save sees whatever the user has entered up to the moment of the click.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.serialization.json.JsonElement

/** Edit form + Save for the open member. */
internal class MemberEditItem(
    private val act: Action,
    private val m: JsonElement,
    private val id: Int,
    private val d: Loader,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val waState: MutableState<String>,
    private val adminState: MutableState<Boolean>,
    private val activeState: MutableState<Boolean>,
    private val hideState: MutableState<Boolean>,
    private val digestState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card {
            // Each field shows its state's current value and writes every change straight back to
            // that state, so no edit is held locally in this class.
            Field("Name", nameState.value, { nameState.value = it })
            Field(
                "Email",
                emailState.value,
                { emailState.value = it },
                keyboardType = KeyboardType.Email,
            )
            Field(
                "Phone (as shown)",
                phoneState.value,
                { phoneState.value = it },
                keyboardType = KeyboardType.Phone,
            )
            Field(
                "WhatsApp, e.g. +13055551234",
                waState.value,
                { waState.value = it },
                keyboardType = KeyboardType.Phone,
            )
            Toggle("Administrator", adminState.value, { adminState.value = it })
            Toggle("Active member", activeState.value, { activeState.value = it })
            Toggle("Hide email and phone from members", hideState.value, { hideState.value = it })
            Toggle("Weekly WhatsApp digest", digestState.value, { digestState.value = it })
            PrimaryButton(
                "Save changes",
                act.busy,
                onClick = {
                    act.run {
                        // The saver is constructed inside the click handler, so each press creates
                        // a new one that reads the states as they stand then.
                        MemberEditSave(
                            m,
                            act,
                            id,
                            d,
                            nameState,
                            emailState,
                            phoneState,
                            waState,
                            adminState,
                            activeState,
                            hideState,
                            digestState,
                        )() }
                })
        }
    }
}
