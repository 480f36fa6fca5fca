package com.elreren.club

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

/**
 * Deactivating only sets confirmDeactivate and sends nothing; reactivating sends the PATCH at
 * once, with no confirmation step.
 */
private class FamilyEditItem(private val element: JsonElement, private val action: Action, private val id: Int, private val loader: Loader, private val confirmDeactivate: MutableState<Boolean>) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
      if (getBool(get(element, "active"))) {
        SecondaryButton(
          "Deactivate family",
          color = Palette.accent
        ) { confirmDeactivate.value = true }
      } else {
        SecondaryButton(
          "Reactivate family",
          onClick = {
            action.run {
              Api.call("PATCH", "api/admin/families/$id", body = jobj("active" to true))
              // Reload after the PATCH so the button shown follows the server's new active flag.
              loader.reload()
            }
          }
        )
      }
    }
  }
}
