/*
 * Wraps the new-family form in a card as a lazy list item. It passes the caller's state holders
 * and callback through unchanged, so the form's values are kept outside this item.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class NewFamilyItemContent(
  private val orphans: List<JsonElement>,
  private val act: Action,
  private val onCreated: () -> Unit,
  private val primary: MutableState<Int?>,
  private val familyName: MutableState<String>,
  private val since: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    Card { NewFamilyCardContent(orphans, act, onCreated, primary, familyName, since)(this) }
  }
}
