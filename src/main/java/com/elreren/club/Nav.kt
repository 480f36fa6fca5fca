package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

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
}
