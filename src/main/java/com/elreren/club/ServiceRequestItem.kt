/*
 * Renders one service request from its JSON as a card: the subject, an optional body, the sender
 * with a phone number when present, the category with its submission time, and a resolution line
 * when a resolver name exists.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement

class ServiceRequestItem(private val request: JsonElement) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
                Card {
                    Text(getStr(get(request, "subject")), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    if (getStr(get(request, "body")).isNotBlank()) Text(getStr(get(request, "body")))
                    val name = getStr(get(request, "member_name"))
                    // A missing phone adds nothing; a phone of "12345" gives the suffix " ·
                    // 12345", which is appended after the name.
                    val from = getStrOrNull(get(request, "member_phone"))
                        ?.let { " · $it" }.orEmpty()
                    Muted(
                        "From $name$from",
                        14
                    )
                    Muted(
                        "${Fmt.label(getStr(get(request, "category")))} · submitted " +
                                Fmt.whenOf(get(request, "created_at")), 14
                    )
                    // The resolved line depends only on resolved_by_name being non-blank;
                    // resolved_at is formatted whatever it holds.
                    if (getStr(get(request, "resolved_by_name")).isNotBlank()) Muted(
                        "Resolved by ${getStr(get(request, "resolved_by_name"))}, ${
                            Fmt.whenOf(get(request, "resolved_at"))
                        }", 14
                    )
                }
            }
    }

}
