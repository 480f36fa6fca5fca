/*
 * Takes one JSON family object rather than an index, so each instance draws exactly one header
 * item. familyTitle is computed twice, once for Avatar and once for the heading text.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement

/* Family header: photo (or first adult's avatar), title and member-since year. */

class FamilyScreenItem(private val element: JsonElement): @Composable (LazyItemScope) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        Column(Modifier.fillMaxWidth().padding(20.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            // A string familyPhotoKey wins. Without one, the first adult's avatarKey is used
            // instead, so an object with no familyPhotoKey and adults [{avatarKey: "a1"}] yields
            // "a1".
            Avatar(element["familyPhotoKey"].strOrNull ?: element["adults"][0]["avatarKey"].strOrNull, familyTitle(element), 96)
            Spacer(Modifier.height(10.dp))
            Text(familyTitle(element), fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = displayFont)
            // The muted line is drawn only when memberSinceYear reads as an int, and is otherwise
            // left out.
            element["memberSinceYear"].int?.let { Muted("Members since $it") }
        }
    }
}
