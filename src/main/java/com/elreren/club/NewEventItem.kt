/*
 * Renders the new-event form card and its create button for a lazy list, and neither class keeps
 * any values of its own. NewEventItem writes user edits into the Compose states passed to its
 * constructor. NewEventCreateItem reads those states, plus the invitation lists and extra options,
 * when the button is tapped and hands them to createEvent on the Action. The caller must pass the
 * same state instances to both classes so that the button submits what the card shows.
 */
package com.elreren.club

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Calendar

/** Card with title, description, date/time, length, maid request, guests,
 *  and the admin-only "host as the club" toggle. Every interaction edits a hoisted state
 *  owned by NewEventScreen, so this item holds no state of its own. */
class NewEventItem(
    private val ctx: Context,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val startMs: MutableLongState,
    private val allDay: MutableState<Boolean>,
    private val hours: MutableIntState,
    private val maid: MutableState<Boolean>,
    private val adults: MutableState<String>,
    private val kids: MutableState<String>,
    private val asClub: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(root: LazyItemScope) {
        with(root) {
            Card {
                Field("Event title", title.value, { title.value = it })
                Field("Details (optional)", description.value, { description.value = it }, minLines = 3)
                // cal is rebuilt from startMs on each recomposition, so a picker changes only its
                // own fields and keeps the rest. For example, if the start is 9 March 18:30 and
                // the user picks 12 March, only the year, month and day change, giving 12 March
                // 18:30. DatePickerDialog gives a zero-based month, which matches Calendar.
                val cal = Calendar.getInstance().apply { timeInMillis = startMs.longValue }
                // startMs holds milliseconds, so dividing by 1000 passes seconds:
                // 1_700_000_000_000 becomes 1_700_000_000.
                ListRow("Date", Fmt.date(startMs.longValue / 1000), chevron = false) {
                    DatePickerDialog(
                        ctx,
                        { _, y, m, d ->
                            cal.set(y, m, d)
                            startMs.longValue = cal.timeInMillis
                        },
                        cal[Calendar.YEAR],
                        cal[Calendar.MONTH],
                        cal[Calendar.DAY_OF_MONTH],
                    ).show()
                }
                Toggle("All day", allDay.value, { allDay.value = it })
                // Hiding these rows does not clear anything: the time of day in startMs and the
                // value in hours stay as they were.
                if (!allDay.value) {
                    ListRow("Starts", Fmt.time(startMs.longValue / 1000), chevron = false) {
                        // The final false argument selects the 12-hour clock.
                        TimePickerDialog(ctx, { _, h, min ->
                            cal.set(Calendar.HOUR_OF_DAY, h)
                            cal.set(Calendar.MINUTE, min)
                            startMs.longValue = cal.timeInMillis
                        }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], false).show()
                    }
                    // Each length is paired with its label, so 1 gives "1 hour", 2 gives "2
                    // hours", and so on up to 12.
                    val lengths = (1..12).map { it to "$it hour${if (it > 1) "s" else ""}" }
                    Choice("Length", lengths, hours.intValue) { hours.intValue = it }
                }
                Toggle("Request maid service the next morning", maid.value, { maid.value = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Non-digits are removed as the user types, so "1,5" becomes "15" and "abc"
                    // becomes empty; no upper limit is applied.
                    Field("Adults (est.)", adults.value, modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Number, onValueChange = { s -> adults.value = s.filter(Char::isDigit) })
                    Field("Children (est.)", kids.value, modifier = Modifier.weight(1f),
                        keyboardType = KeyboardType.Number, onValueChange = { s -> kids.value = s.filter(Char::isDigit) })
                }
                // Non-admins never see this toggle, so asClub keeps the value that the caller set.
                if (Session.isAdmin()) {
                    Toggle("Host as the club (${Club.shortName})", asClub.value, { asClub.value = it },
                        hint = "Shows the club as host; no host reminders.")
                }
            }
        }
    }
}

/**
 * Shows the last error from act and the create button, and passes every form state, both int lists
 * and the extra options to createEvent.
 */
internal class NewEventCreateItem(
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
    private val invitees: SnapshotStateList<Int>,
    private val addToCalendar: MutableState<Boolean>,
    private val joining: MutableState<String>,
    private val maxGuests: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ErrorText(act.error)

            // Only a blank title disables the button; no other field is checked here.
            val canCreate = title.value.isNotBlank()

            // The lambda captures the state holders, not their values, so a tap reads the current
            // field contents even though the lambda is remembered. It is rebuilt only when act or
            // onCreated changes.
            val onCreate = remember(act, onCreated) {
                {
                    act.run {
                        createEvent(
                            invited = invited,
                            onCreated = onCreated,
                            allDay = allDay,
                            startMs = startMs,
                            hours = hours,
                            title = title,
                            description = description,
                            maid = maid,
                            adults = adults,
                            kids = kids,
                            asClub = asClub,
                            invitees = invitees,
                            addToCalendar = addToCalendar,
                            joining = joining,
                            maxGuests = maxGuests,
                        )
                    }
                    // Ending with Unit makes the lambda a () -> Unit, whatever act.run returns.
                    Unit
                }
            }

            PrimaryButton("Create event", act.busy, canCreate, onCreate)
        }
    }
}
