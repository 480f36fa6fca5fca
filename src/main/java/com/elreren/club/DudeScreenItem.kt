/*
 * Draws the (role, text) pair at index i as one full-width row holding a single bubble, with role
 * deciding its side and colours.
 */
package com.elreren.club

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* One chat bubble. The user's messages sit right on an accent2
   background; all others sit left on paper2. */

class DudeScreenItem(private val items: List<Pair<String, String>>) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each pair is read as role first and text second.
        val (role, text) = items[i]
        // Only the exact string "user" counts as mine, so "assistant" or any other role gets the
        // left-side style.
        val mine = role == "user"
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Text goes through richText, and its colour contrasts with the bubble: white on
            // accent2, ink on paper2. Background comes before padding, so the 12 dp inset stays
            // inside the rounded shape.
            Text(richText(text),
                Modifier.widthIn(max = 300.dp)
                    .background(if (mine) Palette.accent2 else Palette.paper2, RoundedCornerShape(16.dp))
                    .padding(12.dp),
                color = if (mine) Color.White else Palette.ink, fontSize = 15.sp)
        }
    }
}
