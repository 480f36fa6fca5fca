/*
 * Shows the member's phone and email from the profile JSON in a card, with a button that opens the
 * contact edit screen and hands it a callback that reloads the profile loader.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyItemScope.ContactSummaryItem(profile: Loader, p: JsonElement) {
    Card {
        ErrorText(profile.error)
        // A missing, null or blank phone all show "Not set".
        ListRow("Phone", getStrOrNull(p["phone"]).takeUnless { it.isNullOrBlank() } ?: "Not set", chevron = false)
        // Placeholder addresses ending in ".invalid" count as not set
        val email = getStr(p["email"]).takeUnless { it.isBlank() || it.endsWith(".invalid") }
        ListRow("Email", email ?: "Not set", chevron = false)
        // The reload callback lets this card pick up fresh profile data instead of keeping the p
        // it was given.
        TextButton(onClick = {
            Nav.push("Contact details") { EditContactScreen(p) { profile.reload() } }
        }) { Text("Edit phone and email") }
    }
}
