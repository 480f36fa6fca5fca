package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp

/**
 * Card body for one row of the members list: name, e-mail and last sign-in.
 */
internal class MemberCardContent(private val member: JsonElement, private val loader: Loader) :
  @Composable (ColumnScope) -> Unit {
  /**
   * The row reads display_name, email and last_login by key; the subtitle puts the e-mail and the
   * relative last sign-in on separate lines.
   */
  @Composable
  override fun invoke(scope: ColumnScope) {
    ListRow(
      title = member["display_name"].str,
      subtitle = member["email"].str + "\nLast sign-in: " + Fmt.relative(member["last_login"]),
      trailingContent = MemberDetail(member),
      onClick = MemberRowAction(member, loader),
    )
  }
}

/** The member row's badges: admin, inactive. */
internal fun MemberDetail(m: JsonElement): @Composable () -> Unit = {
  Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    if (m["role"].str == "admin") Pill("Admin", Palette.accent2)
    if (!m["active"].bool) Pill("Inactive", Palette.inkSoft)
  }
}

/** Opens the member to edit; the list reloads after a save. */
internal fun MemberRowAction(m: JsonElement, loader: Loader): () -> Unit =
  { Nav.push(m["display_name"].str) { MemberEditScreen(m, loader) } }
