/*
 * Shows the admin form for one service request: status and priority pickers plus a notes field,
 * all bound to MutableState values that the caller passes in and can read. Save sends all three
 * values in one PATCH inside act.run, then calls onChanged and sets a confirmation message. The
 * delete button only sets confirmDelete, so the deletion itself and its confirmation are left to
 * the caller.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ServiceRequestEditor(private val act: Action, private val id: Int?, private val onChanged: () -> Unit,private val status: MutableState<String>,private val priority: MutableState<String>,private val notes: MutableState<String>,private val confirmDelete: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run {
                Card {
                    // The raw value of each pair is what gets written to status.value and sent;
                    // Fmt.label supplies only the text that is shown.
                    Choice(
                        "Status",
                        listOf(
                            "open",
                            "in_progress",
                            "closed",
                            "cancelled"
                        ).map { it to Fmt.label(it) },
                        status.value
                    ) { status.value = it }
                    Choice(
                        "Priority",
                        listOf(
                            "low",
                            "normal",
                            "high",
                            "urgent"
                        ).map { it to Fmt.label(it) },
                        priority.value
                    ) { priority.value = it }
                    Field("Notes for the board", notes.value, { notes.value = it }, minLines = 3)
                    ErrorText(act.error)
                    InfoText(act.info)
                    PrimaryButton("Save", act.busy) {
                        act.run {
                            Api.call(
                                "PATCH", "api/admin/service-requests/$id",
                                body = jobj(
                                    "status" to status.value,
                                    "priority" to priority.value,
                                    "adminNotes" to notes.value
                                )
                            )
                            // Placed after Api.call so the caller reloads only once the PATCH has
                            // returned.
                            onChanged(); act.info = "Saved."
                        }
                    }
                    SecondaryButton(
                        "Delete request",
                        color = Palette.accent
                    ) { confirmDelete.value = true }
                }
            }
    }

}
