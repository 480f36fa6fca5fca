/*
 * Renders one list item holding a card form for a new service request. Its four fields live in
 * MutableState passed in by the caller, so each edit writes straight back to state the caller
 * owns. Submitting runs inside act.run, which also provides the busy flag and the error shown on
 * the button and error text.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NewRequestCardItem(
    private val act: Action,
    private val onDone: () -> Unit,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val category: MutableState<String>,
    private val priority: MutableState<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        Card {
            Field("What needs attention?", subject.value, { subject.value = it })
            Field("Details", body.value, { body.value = it }, minLines = 4)
            Choice(
                "Category",
                listOf("maintenance", "cleaning", "grounds", "equipment", "security", "other").map { it to Fmt.label(it) },
                category.value,
            ) { category.value = it }
            Choice(
                "Priority",
                listOf("low", "normal", "high", "urgent").map { it to Fmt.label(it) },
                priority.value,
            ) { priority.value = it }
            ErrorText(act.error)
            PrimaryButton(
                "Send to the board",
                busy = act.busy,
                enabled = subject.value.isNotBlank(),
            ) {
                act.run {
                    Api.call(
                        "POST",
                        "api/service-requests",
                        body = jobj(
                            "subject" to subject.value,
                            "body" to body.value,
                            "category" to category.value,
                            "priority" to priority.value,
                        ),
                    )
                    // onDone and Nav.pop run only if Api.call returns without throwing, so the
                    // caller refreshes before the page closes.
                    onDone()
                    Nav.pop()
                }
            }
        }

    }
}
