/*
 * A Compose form for an administrator to add a member, with every field and toggle bound to
 * MutableState values the caller supplies, so the caller owns the form state. Pressing the button
 * posts those values to api/admin/members inside act.run, then calls onAdded and pops the
 * navigation stack; act also supplies the error text and busy flag.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class AdminPeopleAddMemberScreenColumn(
    private val act: Action,
    private val onAdded: () -> Unit,
    private val nameDelegate: MutableState<String>,
    private val emailDelegate: MutableState<String>,
    private val phoneDelegate: MutableState<String>,
    private val waDelegate: MutableState<String>,
    private val pwDelegate: MutableState<String>,
    private val adminDelegate: MutableState<Boolean>,
    private val hideDelegate: MutableState<Boolean>,
    private val digestDelegate: MutableState<Boolean>
) {

    /**
     * Reads the parameters, not the fields; invoke passes the fields through unchanged, so both
     * hold the same states.
     */
    private fun submitAddMember(
        act: Action,
        onAdded: () -> Unit,
        nameDelegate: MutableState<String>,
        emailDelegate: MutableState<String>,
        pwDelegate: MutableState<String>,
        adminDelegate: MutableState<Boolean>,
        hideDelegate: MutableState<Boolean>,
        digestDelegate: MutableState<Boolean>,
        phoneDelegate: MutableState<String>,
        waDelegate: MutableState<String>
    ) {
        act.run {
            Api.call(
                "POST",
                "api/admin/members",
                body = jobj(
                    "displayName" to nameDelegate.value,
                    "email" to emailDelegate.value,
                    "password" to pwDelegate.value,
                    "role" to if (adminDelegate.value) "admin" else "member",
                    "hideContact" to hideDelegate.value,
                    "notifyDigest" to digestDelegate.value,
                    // Blank optional phone numbers are sent as null
                    "phone" to if (phoneDelegate.value.isBlank()) null else phoneDelegate.value,
                    "phoneE164" to if (waDelegate.value.isBlank()) null else waDelegate.value
                )
            )
            // Runs only after Api.call returns, because a throw from it skips both this call and
            // Nav.pop.
            onAdded()
            Nav.pop()
        }
    }

    @Composable
    public operator fun invoke() {
        Field(
            "Full name",
            nameDelegate.value,
            { newName ->
                nameDelegate.value = newName
            }
        )
        Field(
            "Email",
            emailDelegate.value,
            { newEmail ->
                emailDelegate.value = newEmail
            },
            keyboardType = KeyboardType.Email
        )
        Field(
            "Phone (optional)",
            phoneDelegate.value,
            { newPhone ->
                phoneDelegate.value = newPhone
            },
            keyboardType = KeyboardType.Phone
        )
        // The E.164 example is only a hint, because the value is sent as phoneE164 without any
        // format check here.
        Field(
            "WhatsApp, e.g. +13055551234 (optional)",
            waDelegate.value,
            { newWa ->
                waDelegate.value = newWa
            },
            keyboardType = KeyboardType.Phone
        )
        Field(
            "Temporary password (10+ characters)",
            pwDelegate.value,
            { newPw ->
                pwDelegate.value = newPw
            },
            password = true
        )
        Toggle(
            "Administrator",
            adminDelegate.value,
            { newAdmin ->
                adminDelegate.value = newAdmin
            }
        )
        Toggle(
            "Hide email and phone from members",
            hideDelegate.value,
            { newHide ->
                hideDelegate.value = newHide
            }
        )
        Toggle(
            "Weekly WhatsApp digest",
            digestDelegate.value,
            { newDigest ->
                digestDelegate.value = newDigest
            }
        )
        Muted("A new family is created for them. Add a spouse from Families.")
        ErrorText(act.error)
        // isBlank treats whitespace-only input as blank, so a name of "   " keeps the button
        // disabled.
        val nameBlank = nameDelegate.value.isBlank()
        val emailBlank = emailDelegate.value.isBlank()
        // The length is counted in UTF-16 chars, with no trimming: "abcdefghi" (9) disables the
        // button, "abcdefghij" (10) enables it.
        val passwordEnoughLength =
            pwDelegate.value.length >= 10
        // Email is only checked for blankness, and both phone fields are optional.
        val enabled = !nameBlank && !emailBlank && passwordEnoughLength
        // act.busy and enabled are passed separately, so the button can show progress apart from
        // validation.
        PrimaryButton(
            "Add member",
            act.busy,
            enabled,
            {
                submitAddMember(
                    act,
                    onAdded,
                    nameDelegate,
                    emailDelegate,
                    pwDelegate,
                    adminDelegate,
                    hideDelegate,
                    digestDelegate,
                    phoneDelegate,
                    waDelegate
                )
            }
        )
    }
}
