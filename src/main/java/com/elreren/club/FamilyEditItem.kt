package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// List item of the family editor: a card with the family's editable fields and a Save button
// that runs the save through the shared Action.
private class FamilyEditItem(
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
            // Edits only change the shared state; nothing is sent until the Save button is
            // pressed.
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
            // Always reads slots 0 to 3, so kids must hold at least four entries or this throws.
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
            // Passes the state holders, not their values, so the save sees the fields as they are
            // at click time.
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
