/*
 * Shows one existing notice: its subject with a status pill, a progress bar of sent against total
 * recipients, a line with counts, creation time and author, and a Cancel button while it is still
 * sending or pending. Every value is read from the notice's JSON fields. Cancel runs
 * NoticesDelete, which deletes the notice on the server and reloads the list through the loader.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

internal class NoticesDetail(
    val notice: JsonElement,
    val act: Action,
    val loader: Loader,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Row(
            verticalAlignment =
                Alignment.CenterVertically,
        ) {
            Text(
                getStr(get(notice, "subject")),
                Modifier.weight(1.0f),
                fontWeight = FontWeight.Medium,
            )
            // Only the status sending gets the accent colour; every other status uses the soft ink
            // colour.
            Pill(
                Fmt.label(getStr(get(notice, "status"))),
                if (getStr(get(notice, "status")) == "sending") Palette.accent2 else Palette.inkSoft,
            )
        }

        val total = getInt(get(
            notice,
            "total_recipients",
        ))
        // Clamping to at least one keeps NoticesProgress from dividing by zero: a missing or zero
        // total_recipients becomes 1, so 0 sent gives 0.0 rather than NaN.
        val recipientCount = (total ?: 0).coerceAtLeast(1)
        LinearProgressIndicator(
            progress = remember(notice, recipientCount) {
                NoticesProgress(
                    notice,
                    recipientCount,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            color = Palette.accent2,
        )
        val sentCount = getStr(get(
            notice,
            "sent_count",
        ))
        val totalCount = getStr(get(
            notice,
            "total_recipients",
        ))
        val failedCount = getInt(get(
            notice,
            "failed_count",
        )) ?: 0
        // For example, failed_count 2 appends ", 2 failed"; zero or a missing value appends
        // nothing.
        val failed = if (failedCount > 0) ", " + failedCount + " failed" else ""
        Muted(
            sentCount + " of " + totalCount + " sent" + failed + " · " + Fmt.whenOf(
                get(
                    notice,
                    "created_at",
                )
            ) + " by " + getStr(
                get(
                    notice,
                    "created_by_name",
                )
            ),
            12,
        )
        if (getStr(get(
                notice,
                "status",
            )) in setOf("sending", "pending")
        ) {
            TextButton(
                onClick = remember(act, notice, loader) {
                    NoticesDelete(
                        act,
                        notice,
                        loader,
                    )
                },
            ) {
                Text("Cancel")
            }
        }
    }
}
