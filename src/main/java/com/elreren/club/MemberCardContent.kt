package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import kotlinx.serialization.json.JsonElement

/**
 * Card body for one row of the members list: name, e-mail and last sign-in.
 */
internal class MemberCardContent(private val member: JsonElement, private val loader: Loader) :
  Function3<ColumnScope, Composer?, Int, Unit> {
  /**
   * The row reads display_name, email and last_login by key; the subtitle puts the e-mail and the
   * relative last sign-in on separate lines.
   */
  override fun invoke(scope: ColumnScope, composer: Composer?, changed: Int) {
    ListRow(
      title = member["display_name"].str,
      subtitle = member["email"].str + "\nLast sign-in: " + Fmt.relative(member["last_login"]),
      trailingContent = MemberDetail(member),
      onClick = MemberRowAction(member, loader),
    )
  }
}
