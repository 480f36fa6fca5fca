/*
 * Builds the form for writing a new notice: a heading, subject and message fields, a note on how
 * delivery works, the action's error and info text, and a send button. Each field reads from and
 * writes back to state holders passed in by the caller. The send button is enabled only when the
 * subject has a non-blank character and the message is at least ten characters long, so a
 * nine-character message keeps it disabled.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * The caller owns these states, so typed text and the confirm flag outlive this object, which
 * NoticesItem rebuilds on each composition.
 */
internal class NoticesCardContent(
    val act: Action,
    val subjectState: MutableState<String>,
    val bodyState: MutableState<String>,
    val confirmState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text(
            "New notice",
            fontWeight = FontWeight.SemiBold,
        )

        Field(
            "Subject",
            subjectState.value,
            { subjectState.value = it },
        )

        Field(
            "Message",
            bodyState.value,
            { bodyState.value = it },
            minLines = 6,
        )

        Muted(
            "Emails every active member with a real address, one a minute so it doesn't land in spam.",
        )

        ErrorText(
            act.error,
        )

        InfoText(
            act.info,
        )

        // Sending only asks for confirmation; the send itself happens elsewhere.
        PrimaryButton(
            "Send to all members",
            act.busy,
            subjectState.value.isNotBlank() && bodyState.value.length >= 10,
            { confirmState.value = true },
        )
    }
}
