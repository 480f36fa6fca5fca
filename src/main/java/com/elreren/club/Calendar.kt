/*
 * Builds the club's event screens in Compose: a list of upcoming events grouped by day, a detail
 * view with RSVP, contact and cancel actions, a contact-host form and a form for creating an
 * event. Each screen fetches JSON through rememberLoader and Api.call and reads fields with
 * helpers such as str, int, long and list. Writes run inside rememberAction's run. After a change,
 * the detail and create screens call a callback so the list screen reloads its loader. Screens
 * open through Nav.push with a title and their content.
 */
package com.elreren.club

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlinx.serialization.json.JsonElement

// ──────────────────────────────────────────────────────────────────────────────
// Calendar / events
// ──────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen() {
    // Whole seconds since the epoch, so the query bounds below are also second counts.
    val now = System.currentTimeMillis() / 1000
    // Events from yesterday up to 180 days ahead.
    val eventsLoader = rememberLoader {
        // The bounds go out as strings. With now = 1,000,000 the range is 913,600 to 16,552,000,
        // since 180 × 86,400 = 15,552,000.
        Api.call("GET", "api/events", mapOf("from" to "${now - 86400}", "to" to "${now + 180 * 86400}"))
    }
    Scaffold(
        containerColor = Palette.paper,
        topBar = { TopAppBar(title = { Text("Events") }) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { Nav.push("New event") { NewEventScreen { eventsLoader.reload() } } },
                containerColor = Palette.accent,
            ) { Icon(Icons.Rounded.Add, "New event") }
        },
    ) { pad ->
        val events = eventsLoader.data["events"].list.sortedBy { it["startsAt"].long ?: 0L }
        // Sorting before grouping matters: groupBy keeps first-seen key order, so date headers
        // come out in time order and each day's events stay sorted. Events without startsAt sort
        // as 0 and group under Fmt.date(0).
        val byDate = events.groupBy { Fmt.date(it["startsAt"].long ?: 0L) }
        ScreenList(Modifier.padding(pad)) {
            item { eventsLoader.listHeader() }
            // The empty message is held back while the loader is still loading, though the item
            // itself is emitted either way.
            if (events.isEmpty()) item { if (!eventsLoader.loading) Muted("No upcoming events.") }
            byDate.forEach { (date, evs) ->
                item { Text(date, color = Palette.inkSoft, fontWeight = FontWeight.SemiBold) }
                // Cards open the detail screen, with id 0 when the field is missing. The reload
                // callback lets an RSVP or cancel there refresh this list.
                items(evs) { e ->
                    EventCard(e) { Nav.push("Event") { EventDetailScreen(e["id"].int ?: 0) { eventsLoader.reload() } } }
                }
            }
        }
    }
}

/**
 * Shows one event as a clickable card: title with an RSVP pill, then either "All day" or a
 * start–end time range, then the host and the going count.
 */
@Composable
internal fun EventCard(e: JsonElement, onClick: () -> Unit) {
    Card(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(e["title"].str, modifier = Modifier.weight(1f),
                color = Palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The when has no else branch, so a missing or unrecognised RSVP value shows no pill.
            when (e["myRsvp"].str) {
                "going" -> Pill("Going", Palette.going)
                "not_going" -> Pill("Not going", Palette.inkSoft)
            }
        }
        // Missing start or end times fall back to 0 before formatting.
        Muted(if (e["allDay"].bool) "All day"
            else "${Fmt.time(e["startsAt"].long ?: 0L)} – ${Fmt.time(e["endsAt"].long ?: 0L)}")
        // The count suffix appears only when goingCount reads as an int. For example, 4 gives
        // "Host: … · 4 going", and a null gives just the host.
        Muted("Host: ${hostLabel(e)}${e["goingCount"].int?.let { " · $it going" } ?: ""}")
    }
}

/**
 * Club events show the club's short name. Otherwise the creator's name is used, and "Member" when
 * that field is null.
 */
fun hostLabel(e: JsonElement): String =
    if (e["hostedByClub"].bool) Club.shortName else e["creatorName"].strOrNull ?: "Member"

@Composable
fun EventDetailScreen(id: Int, onChanged: () -> Unit) {
    val loader = rememberLoader(id) { Api.call("GET", "api/events/$id") }
    val action = rememberAction()
    var confirmCancel by remember { mutableStateOf(false) }

    val event = loader.data["event"]
    // The viewer counts as host when the event's createdBy equals the session member id.
    val isHost = event["createdBy"].int == Session.memberId
    // The response's top-level myRsvp wins, and the event's own myRsvp is used only when that is
    // null.
    val myRsvp = loader.data["myRsvp"].strOrNull ?: event["myRsvp"].strOrNull
    // Only members listed among the invitees get the RSVP buttons below.
    val isInvited = loader.data["invitees"].list.any { it["memberId"].int == Session.memberId }

    ScreenList {
        item { loader.listHeader() }
        // With no event, the list stops after the header and an error or missing item. The confirm
        // dialog below is outside ScreenList and is still evaluated.
        if (event == null) { item { loader.MissingOrError() }; return@ScreenList }

        item {
            Card(Modifier) {
                Text(event["title"].str, color = Palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Muted(Fmt.date(event["startsAt"].long ?: 0L))
                Muted("Host: ${hostLabel(event)}")
                event["description"].strOrNull?.let { Text(it, color = Palette.ink) }
            }
        }

        // RSVP for invited guests who are not the host
        if (isInvited && !isHost) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each button is disabled for the status already held, so with myRsvp "going"
                    // only "Not going" can be pressed. After the POST, the detail reloads and
                    // onChanged refreshes the caller.
                    listOf("going" to "Going", "not_going" to "Not going").forEach { (status, label) ->
                        TextButton(enabled = myRsvp != status, onClick = {
                            action.run {
                                Api.call("POST", "api/events/$id/rsvp", null, jobj("status" to status))
                                loader.reload()
                                onChanged()
                            }
                        }) { Text(label) }
                    }
                }
            }
        }

        // Failures from the RSVP or cancel calls surface here through action.error.
        item { action.error?.let { Muted(it) } }

        // Contact is offered only to someone who is not the host, and only for events not hosted
        // by the club.
        if (!isHost && !event["hostedByClub"].bool) {
            item {
                TextButton(onClick = { Nav.push("Contact host") { ContactHostScreen(id) } }) { Text("Contact host") }
            }
        }

        // Guest list
        val invitees = loader.data["invitees"].list
        if (invitees.isNotEmpty()) {
            item { Text("Guests · ${invitees.size}", color = Palette.ink, fontWeight = FontWeight.SemiBold) }
            // All guest names render inside a single lazy item rather than one item per guest.
            item { invitees.forEach { Muted(it["name"].str) } }
        }

        // Only the host or an admin may cancel
        if (isHost || Session.isAdmin()) {
            item { OutlinedButton(onClick = { confirmCancel = true }) { Text("Cancel event") } }
        }
    }

    // Confirming sends the DELETE and then calls onChanged. Dismissing only clears the flag.
    if (confirmCancel) Confirm("Cancel this event?", "Guests are told it's cancelled.",
        "Cancel event", onConfirm = { action.run { Api.call("DELETE", "api/events/$id"); onChanged() } },
        onDismiss = { confirmCancel = false })
}

@Composable
fun ContactHostScreen(eventId: Int) {
    var msg by remember { mutableStateOf("") }
    val action = rememberAction()
    ScreenList {
        item {
            OutlinedTextField(msg, { msg = it }, Modifier.fillMaxWidth(), label = { Text("Message") })
            // Send stays disabled for blank or whitespace-only text.
            Button(enabled = msg.isNotBlank(), onClick = {
                action.run {
                    Api.call("POST", "api/events/$eventId/contact", null, jobj("message" to msg))
                    // The field is cleared only after Api.call returns inside the same run block.
                    msg = ""
                }
            }) { Text("Send") }
        }
    }
}

@Composable
fun NewEventScreen(onCreated: () -> Unit) {
    val ctx = LocalContext.current
    // Default start: one week from now at 18:00
    val cal = remember {
        // Adding 7 to DATE rolls over month and year ends. Seconds and milliseconds are not reset,
        // so the default start keeps the current second and millisecond.
        Calendar.getInstance().apply { add(Calendar.DATE, 7); set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 0) }
    }
    // The start is held in milliseconds, unlike the seconds used by the events query on the list
    // screen.
    val startsMs = remember { mutableLongStateOf(cal.timeInMillis) }
    // Events default to three hours long unless the form changes it.
    val durationHours = remember { mutableIntStateOf(3) }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val allDay = remember { mutableStateOf(false) }
    val addToCalendar = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf("") }
    val maxGuests = remember { mutableStateOf("") }
    val maid = remember { mutableStateOf(false) }
    val adults = remember { mutableStateOf("") }
    val kids = remember { mutableStateOf("") }
    val asClub = remember { mutableStateOf(false) }
    // Individual member ids. The group buttons and the checkboxes both write to this list, while
    // family picks go to invited.
    val selectedIds = remember { mutableStateListOf<Int>() }
    // Family ids; the server invites each family's adults.
    val invited = remember { mutableStateListOf<Int>() }

    val membersLoader = rememberLoader { Api.call("GET", "api/members") }
    val groupsLoader = rememberLoader {
        // A failed groups request becomes an empty object, so the group sections are simply
        // hidden. The members request has no such fallback.
        try { Api.call("GET", "api/groups") } catch (_: Exception) { jobj() }
    }
    val action = rememberAction()

    ScreenList {
        // NewEventItem returns a function that is invoked here with the item scope. It receives
        // the shared form state holders, so edits there show up in the create step.
        item { NewEventItem(ctx, title, description, startsMs, allDay, durationHours, maid, adults, kids, asClub)(this) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Add to calendar", Modifier.weight(1f), color = Palette.ink)
                Switch(addToCalendar.value, { addToCalendar.value = it })
            }
            OutlinedTextField(joining.value, { joining.value = it }, Modifier.fillMaxWidth(), enabled = !action.busy,
                label = { Text("Joining info") })
            OutlinedTextField(maxGuests.value, { maxGuests.value = it }, Modifier.fillMaxWidth(), enabled = !action.busy,
                label = { Text("Max guests") })
        }

        // Group picker
        val groups = groupsLoader.data["groups"].list
        if (groups.isNotEmpty()) {
            item { Text("Groups", color = Palette.ink, fontWeight = FontWeight.SemiBold) }
            item {
                // A group button adds its members' ids, skipping ones already present, so pressing
                // it twice adds no duplicates. It never removes anyone.
                groups.forEach { g ->
                    TextButton(onClick = {
                        g["memberIds"].list.mapNotNull { it.int }.forEach { if (it !in selectedIds) selectedIds.add(it) }
                    }) { Text(g["name"].str) }
                }
            }
        }

        // Family picker: a toggle per group, by its families, and per family
        item { InviteTitleItem(invited).invoke(this) }
        // The per-group family card appears only once groups have loaded with at least one entry.
        if (groups.isNotEmpty()) item { FormCardItem(groups, invited).invoke(this) }
        item { FamiliesCardItem(membersLoader, invited).invoke(this) }

        // Member picker
        item { Text("Invite · ${selectedIds.size} selected", color = Palette.ink, fontWeight = FontWeight.SemiBold) }

        item {
            membersLoader.data["members"].list.forEach { m ->
                val memberId = m["id"].int ?: return@forEach
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unchecking removes the id even if a group button added it, and the header
                    // count above follows both.
                    Checkbox(memberId in selectedIds, { if (it) selectedIds.add(memberId) else selectedIds.remove(memberId) })
                    Text(m["name"].str, color = Palette.ink)
                }
            }
        }

        item {
            // Every form value goes to the create step along with onCreated, so the list screen
            // can reload after creation.
            NewEventCreateItem(action, onCreated, title, invited, allDay, startsMs, durationHours, description,
                maid, adults, kids, asClub, selectedIds, addToCalendar, joining, maxGuests)(this)
        }
    }
}
