/*
 * Asks "Are you going?" and shows two filter chips, "Going" and "Can't make it". Tapping a chip
 * passes its value, "going" or "not_going", to act.rsvpUpdate together with the id, loader and
 * change callback.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * my is the current answer, and only the chip whose value equals it is shown as selected, so any
 * other string leaves both chips unselected.
 */
@Composable
fun ColumnScope.RsvpCardContent(my:String,act:Action,id:Int,d:Loader,onChanged:()->Unit){
    Text("Are you going?", fontWeight = FontWeight.SemiBold)
    // One chip per RSVP value; the chip matching the current answer is selected
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("going" to "Going", "not_going" to "Can't make it").forEach { (v, t) -> FilterChip(selected = my == v, onClick = { act.run { act.rsvpUpdate(id, v, d, onChanged) } }, label = { Text(t) }) } }
}
