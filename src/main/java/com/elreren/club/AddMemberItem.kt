/*
 * Renders one lazy-list item that puts the add-member form inside a Card. The form fields live in
 * MutableState holders owned by the caller, so they keep their values across recomposition.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AddMemberItem(
    private val act: Action,
    private val onAdded: () -> Unit,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val wa: MutableState<String>,
    private val pw: MutableState<String>,
    private val admin: MutableState<Boolean>,
    private val hide: MutableState<Boolean>,
    private val digest: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(_item: LazyItemScope) {
        Card {
            // Each state holder and the callback are passed on unchanged, so edits in the column
            // write straight into the caller's state.
            with(AdminPeopleAddMemberScreenColumn(act, onAdded, name, email, phone, wa, pw, admin, hide, digest)) { invoke() }
        }
    }
}
