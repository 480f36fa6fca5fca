/*
 * Draws a form that creates a family from members who have none: a primary-member choice, a family
 * name and an optional start year. The field values are state the caller owns. The create button
 * posts them through the action, then runs the callback and pops the screen.
 */
package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.serialization.json.JsonElement

internal class NewFamilyCardContent(
  private val orphans: List<JsonElement>,
  private val act: Action,
  private val onCreated: () -> Unit,
  private val primary: MutableState<Int?>,
  private val familyName: MutableState<String>,
  private val since: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    // With no orphans this note shows, but the form below still renders with an empty choice list.
    if (orphans.isEmpty()) Muted("Every active member already belongs to a family. New members get one automatically.")
    val options = orphans.map { it["id"].int to it["displayName"].str }

    // While the family name is blank, it defaults to the last word of the chosen primary's name.
    Choice("Primary member", options, primary.value, { given: Int? ->
      primary.value = given
      if (familyName.value.isBlank()) {
        val match = orphans.firstOrNull { it["id"].int == given }
        // Keeps the text after the last space, so a name "A B C" gives "C", and a one-word name is
        // kept whole.
        familyName.value = match?.get("displayName").str.substringAfterLast(' ')
      }
    })
    Field("Family name", familyName.value, { familyName.value = it })
    // Non-digits are dropped as typed, and a blank year is sent as null through toIntOrNull.
    Field("Member since (year, optional)", since.value, { since.value = it.filter { c -> c.isDigit() } }, keyboardType = KeyboardType.Number)

    ErrorText(act.error)
    // Creating needs a primary member and a non-blank family name.
    val canCreate = primary.value != null && familyName.value.isNotBlank()
    PrimaryButton("Create family", act.busy, enabled = canCreate, onClick = {
      act.run {
        Api.call(
          "POST",
          "api/admin/families",
          body = jobj(
            "primaryMemberId" to primary.value,
            "familyName" to familyName.value,
            "memberSinceYear" to since.value.toIntOrNull(),
          ),
        )
        onCreated()
        Nav.pop()
      }
    })
  }
}
