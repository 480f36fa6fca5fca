/*
 * Renders one contact inside a lazy list item by reading fields from a JSON element by key. The
 * avatar and display name sit on one row. Below them is either a hidden-details note or tappable
 * email and phone buttons, which open mailto: and tel: links through the given UriHandler.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonElement

/** One [FamilyScreen] row: a contact card — name + avatar always, email / phone unless the contact
 *  has the "hideContact" flag set. */
class FamilyContactItem(
    private val contact: JsonElement,
    private val uri: UriHandler,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Card {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The display name goes to Avatar as well, together with the avatar key and a size
                // of 40.
                Avatar(getStrOrNull(contact.get("avatarKey")), getStr(contact.get("displayName")), 40)
                Spacer(Modifier.width(10.dp))
                Text(getStr(contact.get("displayName")), fontWeight = FontWeight.SemiBold, color = Palette.ink)
            }
            if (getBool(contact.get("hideContact"))) {
                Muted("Contact details hidden")
            } else {
                getStrOrNull(contact.get("email"))?.takeIf { it.isNotBlank() && !it.endsWith(".invalid") }
                    ?.let { email -> TextButton(onClick = { uri.openUri("mailto:$email") }) { Text(email) } }
                // The button text keeps the phone's formatting, but the tel: link keeps only
                // digits and plus signs, so +1 (555) 010-0199 dials +15550100199.
                getStrOrNull(contact.get("phone"))?.takeIf { it.isNotBlank() }
                    ?.let { phone -> TextButton(onClick = { uri.openUri("tel:${phone.filter { c -> c.isDigit() || c == '+' }}") }) { Text(phone) } }
            }
        }
    }
}
