/*
 * Builds the read-only card for a lost-and-found item: a kind pill, the title, an optional photo
 * from caller-held state, then optional details and a poster line. Each text is read from the JSON
 * by key while composing.
 */
package com.elreren.club

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement

internal fun LostFoundPhotoItem(item: JsonElement, photo: MutableState<Bitmap?>): @Composable LazyItemScope.() -> Unit = {
      Card {
    Row(modifier = Modifier, verticalAlignment = Alignment.Top) {
        // Label and colour both hinge on kind being "lost"; any other value shows "Found" in the
        // going colour.
        Pill(if (item["kind"].str == "lost") "Lost" else "Found", if (item["kind"].str == "lost") Palette.accent else Palette.going)
    }
    Text(item["title"].str, fontWeight = FontWeight.SemiBold, fontFamily = displayFont, fontSize = 22.sp)
    // Nothing is drawn while the photo state is null; the image fills the width, is capped at
    // 280dp tall and scaled with Fit, and because clip precedes padding the rounding covers the
    // padded bounds.
    photo.value?.let { bmp ->
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp)
                .clip(RoundedCornerShape(8.dp)).padding(vertical = 6.dp),
            contentScale = ContentScale.Fit,
        )
    }
    // Description, location and time each appear only when non-blank.
    if (item["description"].str.isNotBlank()) Text(item["description"].str, color = Palette.ink)
    if (item["location"].str.isNotBlank()) Muted("Where: " + item["location"].str, 14)
    if (item["whenText"].str.isNotBlank()) Muted("When: " + item["whenText"].str, 14)
    Muted("Posted by " + item["postedByName"].str + " · " + Fmt.whenOf(item["createdAt"]), 14)
}
}
