/*
 * Wraps the RSVP question and its answer chips in a Card so they appear as one lazy-list item.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.RsvpCardItem(my:String,act:Action,id:Int,d:Loader,onChanged:()->Unit){
    Card{ RsvpCardContent(my,act,id,d,onChanged) }
}
