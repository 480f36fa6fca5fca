package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Stack of pushed detail routes. */
object Nav {
    /**
     * A state list, so composables reading it recompose on push, pop and clear.
     */
    val stack = mutableStateListOf<Route>()
    fun push(title: String, content: @Composable () -> Unit) { stack.add(Route(title, content)) }
    /**
     * Popping an empty stack does nothing.
     */
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    fun clear() { stack.clear() }

    /** The Account sub-page the Account tab shows (editContact, calendar, privacy, share…); null for the list. */
    var account: String? by mutableStateOf(null)

    /** Opens the family page of the member with [id]. */
    fun openMember(id: Int) = push("Member") { MemberPage(id) }
}
