package com.elreren.club

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the create button for a new-event form whose state holders the caller owns.
 */
internal class NewEventItem(
    private val act: Action,
    private val onCreated: () -> Unit,
    private val title: MutableState<String>,
    private val invited: SnapshotStateList<Int>,
    private val allDay: MutableState<Boolean>,
    private val startMs: MutableLongState,
    private val hours: MutableIntState,
    private val description: MutableState<String>,
    private val maid: MutableState<Boolean>,
    private val adults: MutableState<String>,
    private val kids: MutableState<String>,
    private val asClub: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ErrorText(act.error)

            val busy = act.busy
            // Only the title gates creation. Reading title.value here recomposes the button when
            // the title changes.
            val canCreate = title.value.isNotBlank()

            // Keyed only on act and onCreated. The holders themselves are passed, not their
            // values, so the remembered lambda still reads the current form input when clicked.
            val onCreate = remember(act, onCreated) {
                {
                    act.run(
                        NewEventCreateAction(
                            invitedIds = invited,
                            onCreated = onCreated,
                            allDay = allDay,
                            startMs = startMs,
                            hours = hours,
                            title = title,
                            description = description,
                            maidNeeded = maid,
                            adults = adults,
                            kids = kids,
                            actorAsClub = asClub,
                        )
                    )
                    // Makes the lambda's type () -> Unit, whatever run returns.
                    Unit
                }
            }

            PrimaryButton("Create event", busy, canCreate, onCreate)
        }
    }
}
