/*
 * Builds the announcement form on caller-owned state. The preview runs through act and fills
 * preview, and the send button only raises a confirmation flag.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight

/** The WhatsApp announcement body: message, opt-out override, preview and send. */
@Composable
internal fun ColumnScope.OperationsCardContent(
    act: Action,
    text: MutableState<String>, overrideOptOut: MutableState<Boolean>,
    preview: MutableState<String?>, confirmSend: MutableState<Boolean>,
) {
    Text("WhatsApp announcement", fontWeight = FontWeight.SemiBold)
    // Edits longer than 1000 characters are cut, so pasting 1200 characters keeps the first 1000.
    Field("E.g. The pool is closed Friday for resurfacing.", text.value,
        { text.value = it.take(1000) }, minLines = 4)
    Muted(
        "${text.value.length} / 1000 · Sends to every active member with a WhatsApp number, " +
            "using the approved template.", 12,
    )
    Toggle("Override opt-outs (emergencies only)", overrideOptOut.value, { overrideOptOut.value = it })
    // Both buttons are disabled below 5 characters, for example for a 4-character message.
    SecondaryButton("Preview audience", act.busy, text.value.length >= 5) {
        act.run { fetchAnnouncePreview(text, overrideOptOut, preview) }
    }
    // This only sets confirmSend to true, and nothing is posted here.
    PrimaryButton("Send announcement", act.busy, text.value.length >= 5) { confirmSend.value = true }
    preview.value?.let { Muted(it, 13) }
}
