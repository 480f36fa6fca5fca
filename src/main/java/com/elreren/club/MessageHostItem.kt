/*
 * Puts a left-aligned "Message the host" button into a lazy-list item, with 16dp of horizontal
 * padding. Tapping it pushes a screen titled "Message the host" that shows ContactHostScreen for
 * the given id.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.MessageHostItem(id:Int){
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment= Alignment.TopStart) { SecondaryButton("Message the host"){Nav.push("Message the host"){ContactHostScreen(id)}} }
}
