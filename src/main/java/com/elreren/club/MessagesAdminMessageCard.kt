/*
 * Lays out one message's JSON as card content: a header row with the recipient and a status pill,
 * then a kind and time line, an optional error line and an optional body preview.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

internal class MessagesAdminMessageCard(private val element: JsonElement) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // member_name is used first; to_e164 is the fallback only when member_name yields
            // null.
            Text(
                getStrOrNull(element["member_name"]) ?: getStr(element["to_e164"]),
                Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
            )
            // The status picks the pill colour: delivered and read use going, failed and
            // undelivered use accent, and any other value uses accent2.
            val s = getStr(element["status"])
            Pill(
                Fmt.label(s),
                when (s) {
                    "delivered" -> Palette.going
                    "read" -> Palette.going
                    "failed" -> Palette.accent
                    "undelivered" -> Palette.accent
                    else -> Palette.accent2
                },
            )
        }
        Muted("${Fmt.label(getStr(element["kind"]))} · ${Fmt.whenOf(element["created_at"])}", size = 12)
        // Nulls are dropped before joining, and error_message falls back to error. For example,
        // code "E1" with message "Timeout" gives "E1 – Timeout", and a lone code gives just "E1".
        val s = listOfNotNull(
            getStrOrNull(element["error_code"]),
            getStrOrNull(element["error_message"]) ?: getStrOrNull(element["error"]),
        ).joinToString(" – ")
        if (s.isNotBlank()) Text(s, color = Palette.accent, fontSize = 12.sp)
        // The body preview is cut to four lines.
        if (getStr(element["body"]).isNotBlank()) Text(getStr(element["body"]), fontSize = 13.sp, maxLines = 4)
    }
}
