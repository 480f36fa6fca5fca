/*
 * Renders an editable form for one blackout date, seeded from a JSON object, and saves it through
 * the admin API. Title, date and the yearly flag live in remembered state, and the date row opens
 * a platform date picker that writes back an ISO string. Save builds a JSON body from the three
 * fields and sends it, then calls onSaved and pops navigation.
 */
package com.elreren.club

import android.app.DatePickerDialog
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.Calendar
import kotlinx.serialization.json.JsonElement

@Composable
fun BlackoutFormCard(blackout: JsonElement?, onSaved: () -> Unit) {
    val act = rememberAction()
    // The fields are read from the JSON only on first composition, because remember without keys
    // keeps the edits even if a different blackout is passed later.
    var title by remember { mutableStateOf(blackout["title"].str) }
    var date by remember { mutableStateOf(blackout["date"].str) }
    var yearly by remember { mutableStateOf(blackout["repeats_yearly"].bool) }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    LazyColumn {
        item {
            Card {
                Field("Reason, e.g. Thanksgiving", title, { title = it })
                // If the date is empty or unparseable, the calendar stays at today, so the picker
                // opens there. The picker's zero-based month goes through cal.set(year, month,
                // day), so March 5 arrives as m = 2.
                ListRow("Date", prettyIso(date), onClick = {
                    val cal = Calendar.getInstance()
                    runCatching { cal.time = Fmt.iso.parse(date)!! }
                    DatePickerDialog(ctx, { _, y, m, d -> cal[y, m] = d; date = Fmt.iso.format(cal.time) },
                        cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
                })
                Toggle("Repeats every year", yearly) { yearly = it }
                ErrorText(act.error)
                PrimaryButton("Save", act.busy, title.isNotBlank()) {
                    act.run {
                        val j = jobj("title" to title, "date" to date, "repeats_yearly" to yearly)
                        val id = blackout["id"].int
                        // Without an id the blackout is new and gets created, otherwise it is updated.
                        if (id == null) Api.call("POST", "api/admin/blackouts", body = j)
                        else Api.call("PATCH", "api/admin/blackouts/$id", body = j)
                        // onSaved runs before the pop so the caller can refresh its data.
                        onSaved()
                        Nav.pop()
                    }
                }
            }
        }
    }
}
