/*
 * Renders the admin card for editing one family and the button that switches it between active and
 * inactive. FamilyEditItem binds each field to state that the caller owns. Its Save button hands a
 * SaveFamilyAction lambda to the shared Action, which sends the edits and then reloads through the
 * Loader. FamilyActiveItem picks its button from the element's "active" value.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

// List item of the family editor: a card with the family's editable fields and a Save button
// that runs the save through the shared Action.
internal class FamilyEditItem(
    private val act: Action,
    private val id: Int,
    private val loader: Loader,
    private val familyName: MutableState<String>,
    private val displayName: MutableState<String>,
    private val hidden: MutableState<Boolean>,
    private val kids: SnapshotStateList<String>,
    private val notes: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card {
            Field(
                label = "Family name (for sorting)",
                value = familyName.value,
                onValueChange = { familyName.value = it }
            )
            Field(
                label = "Directory name, e.g. Mike & Mary du Plessis",
                value = displayName.value,
                onValueChange = { displayName.value = it }
            )
            Toggle(
                label = "Hide from the directory",
                checked = hidden.value,
                onChange = { hidden.value = it }
            )
            // Exactly four child fields are drawn, so kids must hold at least four entries or
            // indexing throws. On save, blank entries are dropped: ["Ann", "", "Ben", ""] is sent
            // as ["Ann", "Ben"].
            for (i in 0 until 4) {
                Field(
                    label = "Child ${i + 1}",
                    value = kids[i],
                    onValueChange = { kids[i] = it }
                )
            }
            Field(
                label = "Board notes (admins only)",
                value = notes.value,
                onValueChange = { notes.value = it },
                minLines = 3
            )
            // The values are read when the lambda runs, not when it is built. busy follows
            // act.busy while the save is in progress.
            PrimaryButton(
                text = "Save family",
                busy = act.busy,
                onClick = {
                    act.run(SaveFamilyAction(id, kids, loader, act, familyName, displayName, hidden, notes))
                }
            )
        }
    }
}

internal class FamilyActiveItem(private val element: JsonElement, private val action: Action, private val id: Int, private val loader: Loader, private val confirmDeactivate: MutableState<Boolean>) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
      if (getBool(get(element, "active"))) {
        // This branch only sets confirmDeactivate to true and sends no request itself.
        SecondaryButton(
          "Deactivate family",
          color = Palette.accent
        ) { confirmDeactivate.value = true }
      } else {
        SecondaryButton(
          "Reactivate family",
          onClick = {
            action.run {
              // Reactivation is sent without a confirmation step. reload runs only after the PATCH
              // returns inside the same block, so it is skipped if the call throws.
              Api.call("PATCH", "api/admin/families/$id", body = jobj("active" to true))
              loader.reload()
            }
          }
        )
      }
    }
  }
}

// Saves the family's names, directory flag, children and notes, then reloads the list.
internal fun SaveFamilyAction(
    id: Int, kids: SnapshotStateList<String>, loader: Loader, act: Action, familyName: MutableState<String>,
    displayName: MutableState<String>, hidden: MutableState<Boolean>, notes: MutableState<String>,
): suspend () -> Unit = {
    Api.call("PATCH", "api/admin/families/$id", body = jobj(
        "familyName" to familyName.value,
        "displayName" to displayName.value.ifBlank { null },
        "hidden" to hidden.value,
        "children" to kids.filter { it.isNotBlank() },
        "notes" to notes.value,
    ))
    loader.reload()
    act.info = "Saved."
}
