/*
 * Header item of the families admin list. The search field and the inactive toggle write straight
 * into the caller's q and inactive states. A row shows the size of the fams list it was given,
 * with a button that pushes the new-family screen. The loader's error is shown underneath. This
 * item only edits the two states and shows the count; it never filters fams itself, so any change
 * to the list has to come from whoever reads those states.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

class FamiliesAdminItem(private val loader: Loader, private val q: MutableState<String>, private val inactive: MutableState<Boolean>, private val fams: List<JsonElement>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Each keystroke replaces q.value, so every reader of q recomposes on each change.
        OutlinedTextField(value = q.value, onValueChange = { q.value = it }, placeholder = { Text("Search families") }, singleLine = true, modifier =
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            Toggle("Show inactive families", inactive.value, { inactive.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp)) {
            Muted("${fams.size} families")
            // The weighted spacer takes the leftover width, pushing the button to the row's right
            // end.
            Spacer(modifier = Modifier.weight(1f))
            TextButton({
                // The pushed screen gets this same loader, so finishing it reloads the list this
                // header belongs to.
                Nav.push("New family") { FamiliesNewFamilyContent(loader)() }
            }, content = { Text("New family") })
        }
        ErrorText(loader.error)
    }
}
