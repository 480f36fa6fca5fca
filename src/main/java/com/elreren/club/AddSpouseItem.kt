/*
 * Wraps the add-spouse form in a Card as one lazy-list item. The family id, the callback and the
 * caller-owned field state are passed to AddSpouseFields unchanged.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AddSpouseItem(
    private val act: Action,
    private val familyId: Int,
    private val onAdded: () -> Unit,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val wa: MutableState<String>,
    private val pw: MutableState<String>
) {
    @Composable
    operator fun invoke(_item: LazyItemScope) {
        Card { 
            with(AddSpouseFields(act, familyId, onAdded, name, email, wa, pw) ) { invoke() }
        }
    }
}
