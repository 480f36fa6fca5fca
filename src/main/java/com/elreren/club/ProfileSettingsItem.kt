/*
 * Renders profile settings in one card: two toggles that each PATCH one field to api/profile, and
 * a WhatsApp message button. While no profile is present, a placeholder tied to profile.loading
 * shows instead. The act error and info always show beneath.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyItemScope.ProfileSettingsItem(p: JsonElement?, act: Action, profile: Loader) {
    Card {
        if (p != null) {
            // Keyed on p, so each toggle starts from the server value and resets whenever a new
            // profile object arrives.
            val hideContact = remember(p) { mutableStateOf(getBool(p["hideContact"])) }
            val notifyDigest = remember(p) { mutableStateOf(getBool(p["notifyDigest"])) }
            Toggle(
                "Hide my contact details", hideContact.value,
                { v -> hideContact.value = v; act.run {
                    Api.call("PATCH", "api/profile", body = jobj("hideContact" to v)) } },
                "Other members see only your name. The board can always reach you.",
            )
            Toggle(
                "Weekly events digest", notifyDigest.value,
                { v -> notifyDigest.value = v; act.run {
                    Api.call("PATCH", "api/profile", body = jobj("notifyDigest" to v)) } },
                "Friday mornings on WhatsApp.",
            )
            // The button appears only when the profile has a non-blank phoneE164.
            if (getStr(p["phoneE164"]).isNotBlank())
                TextButton(onClick = {
                    act.run {
                        Api.call("POST", "api/profile/whatsapp-hello")
                        // The info message is set after the POST, inside the same act.run block.
                        act.info = "Check WhatsApp for a message from the club."
                    }
                }) { Text("Message me on WhatsApp") }
        } else Placeholder(profile.loading, "")
        // These sit outside the null check, so action feedback shows even when no profile is
        // present.
        ErrorText(act.error)
        InfoText(act.info)
    }
}
