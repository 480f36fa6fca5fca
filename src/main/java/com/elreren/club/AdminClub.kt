/*
 * Builds the club's admin area in Jetpack Compose: a table of panes is routed through openAdmin
 * onto the Nav stack, and each pane screen reads from the admin API and writes back through it.
 * Most screens share one shape. A loader fetches JSON, and a ScreenList shows a header item, an
 * empty placeholder or the rows. An action object runs each write, after which the loader is
 * reloaded or a callback from the caller pops the screen and refreshes the list below it.
 * Destructive steps go through a Confirm dialog, driven by a remembered flag or a remembered row
 * that a tap sets and dismissal clears.
 */
package com.elreren.club

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Calendar
import java.util.Date

/// Admin: service requests, blackouts, doors, notices, messages, operations, visibility.

/** ---------- Admin home ---------- */

/** A screen of the admin area. */
interface AdminContent {
    /**
     * Implementers supply a single composable Content with no parameters.
     */
    @Composable fun Content()
}

/** Each admin pane: its title, a line on what it holds, and its key for [openAdmin]. */
internal val adminPanes = listOf(
    Triple("Service requests", "Filter, update and close requests", "service"),
    Triple("Members", "Add, edit and welcome members", "members"),
    Triple("Families", "Adults, kids, spouses and the directory", "families"),
    Triple("Blackouts", "Days the club is closed", "blackouts"),
    Triple("Door", "Phone keys, cards and activity", "door"),
    Triple("Notices", "Email every member", "notices"),
    Triple("Messages", "WhatsApp and email delivery", "messages"),
    Triple("Operations", "WhatsApp, announcements, maintenance, digest", "operations"),
    Triple("Visibility", "Who can be reached, data quality", "visibility"),
)

/** Opens an admin pane by its key; any other key opens the admin home. */
fun openAdmin(pane: String) {
    // The Nav title is looked up in the pane table by key. A key not in the table, such as the
    // "home" sent by AdminPanelCard, gets the title "Admin" and, through the else branch below,
    // AdminHome. Adding a pane therefore needs both a table row and a when branch with the same
    // key string.
    Nav.push(adminPanes.firstOrNull { it.third == pane }?.first ?: "Admin") {
        when (pane) {
            "service" -> ServiceAdmin()
            "members" -> MembersAdmin()
            "families" -> FamiliesAdmin()
            "blackouts" -> BlackoutsAdmin()
            "door" -> DoorAdmin()
            "notices" -> NoticesAdmin()
            "messages" -> MessagesAdmin()
            "operations" -> OperationsAdmin()
            "visibility" -> VisibilityAdmin()
            else -> AdminHome()
        }
    }
}

/** The admins' card on Account, opening the admin home. */
@Composable
fun AdminPanelCard() {
    // The whole card is the tap target, and "home" is not a pane key, which is what routes it to
    // the admin home.
    Card(Modifier.clickable { openAdmin("home") }) {
        Text("Club admin", fontWeight = FontWeight.SemiBold)
        Muted("Requests, members, families, door, notices and reports", 12)
    }
}

@Composable
internal fun AdminHome() {
    // The home reads the same visibility report that VisibilityAdmin shows, but it uses only the
    // open service request count.
    val vis = rememberLoader { Api.call("GET", "api/admin/visibility") }
    // A missing section or count falls back to 0, so the home still draws before the report
    // arrives or when the report lacks the field.
    val open = vis.data.get("service_requests").get("open").int ?: 0
    ScreenList { item { AdminHomeItem(vis, open)(this) } }
}


/** ---------- Service requests ---------- */

@Composable
internal fun ServiceAdmin() {
    // The filter is free text sent as the status query. It starts at "active", and every keystroke
    // changes it.
    var filter by remember { mutableStateOf("active") }
    // The filter is given to rememberLoader as well as put in the query map, which ties the
    // fetched list to the text in the field.
    val loader = rememberLoader(filter) { Api.call("GET", "api/admin/service-requests", mapOf("status" to filter)) }
    ScreenList {
        item {
            OutlinedTextField(
                value = filter, onValueChange = { filter = it }, singleLine = true,
                label = { Text("Status") },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            ErrorText(loader.error)
        }
        // With no "requests" field the list counts as empty, and the placeholder below gets
        // loader.loading along with its empty text.
        val rows = loader.data.get("requests").list
        if (rows.isEmpty()) item {
            Placeholder(loader.loading, "No requests.")
        }
        items(rows.size) { i ->
            val e = rows[i]
            Text("#${e.get("id").int}", fontWeight = FontWeight.Medium)
            // A request with no priority shows as normal, the same default the editor starts from.
            Muted(Fmt.label(e.get("status").str) + " · " + Fmt.label(e.get("priority").strOrNull ?: "normal"), 12)
            // ServiceAdminItem is built from the whole row list and the loader, then called with
            // this item scope and the row index.
            ServiceAdminItem(rows, loader)(this, i)
        }
    }
}

/** Admin works a service request: status, priority and private notes.
 *  Spam/test entries can be deleted outright; closing keeps the record. */
@Composable
internal fun ServiceRequestAdmin(request: JsonElement, onBack: () -> Unit) {
    // These states are seeded from the request once, on first composition. They are remembered
    // without a key, so a different request passed to the same composition keeps the old values.
    val status = remember { mutableStateOf(request.get("status").str) }
    val priority = remember { mutableStateOf(request.get("priority").strOrNull ?: "normal") }
    val notes = remember { mutableStateOf(request.get("admin_notes").str) }
    val confirmDelete = remember { mutableStateOf(false) }
    val act = rememberAction()
    // The id may be null when the request has no numeric id. It is passed on as is to the editor
    // and the delete call.
    val id = request.get("id").int

    ScreenList {
        item {
            Text("Request #${request.get("id").int}", fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            // This line shows the status as loaded, not the chosen one; a save reloads only the
            // list.
            Muted(Fmt.label(request.get("status").str), 12)
        }
        // The editor receives the MutableState objects rather than their values, so it works on
        // the same states this screen remembered, including the delete dialog's flag.
        item { ServiceRequestEditor(act, id, onBack, status, priority, notes, confirmDelete)(this) }
    }

    // confirmDelete is the switch for the dialog: setting it true shows the dialog, and dismissing
    // sets it back to false.
    if (confirmDelete.value) {
        Confirm(
            title = "Delete this request?",
            message = "For spam or test entries. Closing keeps the record.",
            action = "Delete",
            onConfirm = {
                act.run { ServiceRequestDelete(id, onBack)() }
            },
            onDismiss = { confirmDelete.value = false })
    }
}

/** ---------- Blackouts ---------- */

@Composable
internal fun BlackoutsAdmin() {
    val loader = rememberLoader { Api.call("GET", "api/admin/blackouts") }
    val act = rememberAction()
    // Holding the row itself rather than a flag lets the dialog name the blackout and delete it by
    // its id; null means no dialog.
    var confirmRemove by remember { mutableStateOf<JsonElement?>(null) }

    ScreenList {
        item {
            // A null blackout opens the form empty. The callback pops the form and reloads this
            // list, and the same callback serves editing below.
            Button(onClick = { Nav.push("New blackout") { BlackoutForm(null) { Nav.pop(); loader.reload() } } }) {
                Text("Add blackout")
            }
            ErrorText(loader.error)
        }
        val rows = loader.data.get("blackouts").list
        if (rows.isEmpty()) item {
            Placeholder(loader.loading, "No blackouts.")
        }
        items(rows) { e ->
            Card(modifier = Modifier.clickable {
                Nav.push(e.get("title").str) { BlackoutForm(e) { Nav.pop(); loader.reload() } } }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(e.get("title").str, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                    Text("Delete", Modifier.clickable { confirmRemove = e })
                }
                // The date goes through prettyIso, so a date the formatter cannot read is shown as
                // stored. " · every year" is added only when repeats_yearly is true.
                Muted(prettyIso(e.get("date").str) + if (e.get("repeats_yearly").bool) " · every year" else "", 12)
            }
        }
    }

    confirmRemove?.let { e ->
        Confirm(
            title = "Delete ${e.get("title").str}?",
            message = "Members can book that day again.",
            action = "Delete",
            onConfirm = {
                act.run {
                    // The delete goes to the row's numeric id, and the list is then reloaded so
                    // the removed day drops out.
                    Api.call("DELETE", "api/admin/blackouts/${e.get("id").int}")
                    loader.reload()
                }
            },
            onDismiss = { confirmRemove = null })
    }
}

/** An ISO date → readable date; anything unparseable comes back unchanged. */
internal fun prettyIso(iso: String): String = try {
    // Fmt.iso.parse gives a Date whose time is in milliseconds, and dividing by 1000 passes whole
    // seconds to Fmt.date. A null parse result fails the !! and, like a parse error, lands in the
    // catch, so "someday" comes back as "someday".
    Fmt.date(Fmt.iso.parse(iso)!!.time / 1000)
} catch (e: Exception) {
    iso
}

@Composable
private fun BlackoutForm(blackout: JsonElement?, onBack: () -> Unit) {
    // The context is captured during composition because the date picker is a platform dialog
    // built later, inside a click handler.
    val context = LocalContext.current
    var title by remember { mutableStateOf(blackout.get("title").str) }
    // A new blackout starts on today's date, formatted with the same Fmt.iso that save sends and
    // prettyIso reads.
    var dateIso by remember { mutableStateOf(blackout.get("date").strOrNull ?: Fmt.iso.format(Date())) }
    var repeats by remember { mutableStateOf(blackout.get("repeats_yearly").bool) }
    val act = rememberAction()

    ScreenList {
        item {
            OutlinedTextField(
                value = title, onValueChange = { title = it }, label = { Text("Title") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Text(prettyIso(dateIso), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clickable {
                // The picker opens on the stored date when it parses; otherwise it opens on the
                // current date from Calendar.getInstance().
                val cal = Calendar.getInstance()
                runCatching { Fmt.iso.parse(dateIso) }.getOrNull()?.let { cal.time = it }
                // DatePickerDialog reports months counted from 0, as Calendar.set expects, so the
                // picked day is written back unadjusted. Choosing 5 March gives m = 2 and
                // cal.set(y, 2, 5).
                DatePickerDialog(context, { _, y, m, d ->
                    cal.set(y, m, d)
                    dateIso = Fmt.iso.format(cal.time)
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = repeats, onCheckedChange = { repeats = it })
                Text("Every year")
            }
            Button(onClick = {
                act.run {
                    // These checks throw before any request body is built, so a blank title or
                    // date never reaches the API.
                    if (title.isBlank()) throw ApiError("The blackout needs a name.")
                    if (dateIso.isBlank()) throw ApiError("Pick a date.")
                    // The title is trimmed, but the date is sent exactly as held in dateIso.
                    val body = JsonObject(mapOf("title" to JsonPrimitive(title.trim()), "date" to JsonPrimitive(dateIso), "repeats_yearly" to JsonPrimitive(repeats)))
                    val id = blackout.get("id").int
                    // A blackout with an id is patched at its own path; one without an id is
                    // posted to the collection.
                    val path = if (id != null) "api/admin/blackouts/$id" else "api/admin/blackouts"
                    if (id != null) Api.call("PATCH", path, body = body) else Api.call("POST", path, body = body)
                    // onBack runs only after the call returns without throwing, so a failed save
                    // leaves the form open with its fields intact.
                    onBack()
                }
            }) { Text("Save") }
            ErrorText(act.error)
        }
    }
}

/** ---------- Doors ---------- */

internal fun doorLabel(t: String): String = when {
    // Event types are matched by their ending, so any prefix is ignored. For example,
    // "door.request.denied" shows as Denied, and a type ending in none of these suffixes goes to
    // Fmt.label.
    t.endsWith("request.allowed") -> "Opened"
    t.endsWith("request.denied") -> "Denied"
    t.endsWith("request.unknown") -> "Unknown card"
    t.endsWith("request.duress") -> "Duress"
    t.endsWith("alarm.forced") -> "Forced"
    t.endsWith("alarm.propped.on") -> "Propped"
    t.endsWith("forceopen.on") -> "Held open"
    t.endsWith("forceopen.off") -> "Released"
    else -> Fmt.label(t)
}

@Composable
internal fun DoorAdmin() {
    val loader = rememberLoader { Api.call("GET", "api/admin/door") }
    // Any value other than "people" or "activity" falls through to the keys list.
    var view by remember { mutableStateOf("keys") } // keys | people | activity
    val act = rememberAction()
    var confirmOff by remember { mutableStateOf<JsonElement?>(null) }

    ScreenList {
        item {
            ErrorText(loader.error)
        }
        item { DoorAdminCardItem(loader, act)(this) }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                // The tab for the current view is drawn in medium weight. Tapping a tab only
                // changes view and sends no request.
                for (v in listOf("keys", "people", "activity")) {
                    Text(Fmt.label(v), Modifier.weight(1f).clickable { view = v },
                        fontWeight = if (view == v) FontWeight.Medium else null)
                }
            }
        }
        // "people" hands off to DoorPeople, which has its own loader on a separate endpoint.
        // Activity and keys both come from this screen's single door response.
        when (view) {
            "people" -> item { DoorPeople() }
            "activity" -> {
                val activity = loader.data.get("events").list
                if (activity.isEmpty()) item {
                    Placeholder(loader.loading, "No door activity.")
                }
                items(activity) { e ->
                    Card(modifier = Modifier) {
                        // Each activity card shows only the label that doorLabel maps from the
                        // event type.
                        Text(doorLabel(e.get("type").str), fontWeight = FontWeight.Medium)
                    }
                }
            }
            else -> {
                val keys = loader.data.get("keys").list
                if (keys.isEmpty()) item {
                    Placeholder(loader.loading, "No keys.")
                }
                items(keys) { e ->
                    Card(modifier = Modifier) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(e.get("holderName").str, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                            // Tapping stores the key row; the dialog below reads the holder name
                            // and id from it.
                            Text("Turn off", Modifier.clickable { confirmOff = e })
                        }
                    }
                }
            }
        }
        item {
            // Refresh reloads only this screen's door response; DoorPeople keeps its own loader.
            Button(onClick = { loader.reload() }) { Text("Refresh") }
        }
        item { DoorAdminControls(act, loader)(this) }
    }

    confirmOff?.let { e ->
        Confirm(
            title = "Turn off ${e.get("holderName").str}'s key?",
            message = "It stops opening the door straight away.", action = "Turn off",
            onConfirm = {
                act.run {
                    // Keys are removed by their id as a string, unlike blackouts, and the door
                    // data is then reloaded so the key leaves the list.
                    Api.call("DELETE", "api/admin/door/keys/${e.get("id").str}")
                    loader.reload()
                }
            },
            onDismiss = { confirmOff = null })
    }
}

/** Search everyone who can open the door by name, email or card number. */
@Composable
private fun DoorPeople() {
    // This is separate from the door screen's loader. Its response carries both the people and the
    // members list used when linking a person.
    val loader = rememberLoader { Api.call("GET", "api/admin/door/people") }
    var search by remember { mutableStateOf("") }
    Column {
        OutlinedTextField(
            value = search, onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("Name, email or card number") },
            singleLine = true)
        ErrorText(loader.error)
        // Filtering runs on each composition over the already loaded list with no new request, and
        // a blank search keeps every person.
        val people = loader.data.get("people").list
        // Name and email match case-insensitively, card numbers exactly.
        val shown = people.filter { p ->
            search.isBlank() || p.get("name").str.contains(search, ignoreCase = true)
                || p.get("email").str.contains(search, ignoreCase = true)
                || p.get("cardList").list.any { c -> c.get("credentialNumber").str.contains(search) }
        }
        // The placeholder shows whenever nothing passes the filter, whether or not the loaded list
        // itself is empty.
        if (shown.isEmpty()) Placeholder(loader.loading, "No one matches.")
        for (p in shown) Card(modifier = Modifier.clickable {
            Nav.push(p.get("name").str) {
                // The person screen gets the members from this same response. Its onBack pops it
                // and reloads this list so changed links and cards show.
                DoorPerson(p, loader.data.get("members").list) { Nav.pop(); loader.reload() }
            } }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.get("name").str, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                // Only a disabled person gets a pill.
                if (!p.get("enabled").bool) Pill("Disabled", Palette.inkSoft)
            }
            // The link text prefers the linked member, then the suggested match, then "not
            // linked". A person with no linked member but a suggestion named Sam reads "looks like
            // Sam".
            val link = p.get("linkedMember").get("name").strOrNull?.let { "member: $it" }
                ?: p.get("suggest").get("name").strOrNull?.let { "looks like $it" }
                ?: "not linked"
            // The card and phone key counts are shown as the text the API sends for those fields.
            Muted(p.get("cards").str + " cards \u00b7 " + p.get("phoneKeys").str + " phone keys \u00b7 " + link, 12)
        }
    }
}

/** One door user: link them to a member, issue keys and add or remove cards. */
@Composable
internal fun DoorPerson(person: JsonElement, members: List<JsonElement>, onBack: () -> Unit) {
    // The member picker starts on the linked member if there is one, else on the suggested one,
    // else on null.
    val linkId = remember { mutableStateOf(person.get("linkedMember").get("id").int ?: person.get("suggest").get("id").int) }
    val confirmRemove = remember { mutableStateOf<JsonElement?>(null) }
    val act = rememberAction()

    ScreenList {
        // Saving the link (or "Not linked") closes this person through onBack and reloads the people list.
        item { with(DoorPersonItem(members, person, act, onBack, linkId)) { invoke() } }
        item {
            // On success onBack closes the issue screen and reloads the people list, then the issue
            // screen's own Nav.pop() closes this person.
            Button(onClick = { Nav.push("Issue key") { IssueKeyScreen(members) { onBack() } } }) {
                Text("Issue key")
            }
            // Two pops follow a saved card: Nav.pop closes the add card screen, then onBack closes
            // this person and reloads the people list.
            Button(onClick = { Nav.push("Add card") { AddCardScreen(members) { Nav.pop(); onBack() } } }) {
                Text("Add card")
            }
        }
        item {
            Text("Cards", fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        // The card rows get the action and the confirmRemove state, so removing a card goes
        // through the dialog below.
        item { DoorPersonCardItem(person, act, confirmRemove) }
    }

    confirmRemove.value?.let { rc ->
        Confirm(
            title = "Remove card ${rc.get("credentialNumber").str}?",
            message = "It stops opening the door right away.", action = "Remove",
            onConfirm = {
                act.run {
                    // Cards are deleted by string id. onBack then leaves this person, whose card
                    // rows were drawn from the person row passed in.
                    Api.call("DELETE", "api/admin/door/cards/${rc.get("id").str}")
                    onBack()
                }
            },
            onDismiss = { confirmRemove.value = null })
    }
}

/** Pick who gets a key, fill in its details and issue it. */
@Composable
internal fun IssueKeyScreen(members: List<JsonElement>, onKey: (String) -> Unit) {
    // The member choice lives in a state handed to IssueKeyFormItem, and the Issue key button
    // below reads that same state.
    val pickedMemberId = remember { mutableStateOf<Int?>(null) }
    var keyHolder by remember { mutableStateOf("") }
    var keyNumber by remember { mutableStateOf("") }
    var keyFrom by remember { mutableStateOf("") }
    val first = remember { mutableStateOf("") }
    val last = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val act = rememberAction()
    ScreenList {
        item {
            // The form's "Send phone key" sends a key for a spouse or family member (or the member's own)
            // and closes this screen itself; the fields below it issue the member's own key with its details.
            IssueKeyFormItem(members, act, onKey, pickedMemberId, first, last, email)
            OutlinedTextField(
                value = keyHolder, onValueChange = { keyHolder = it }, label = { Text("Holder") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            OutlinedTextField(
                value = keyNumber, onValueChange = { keyNumber = it }, label = { Text("Number") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            OutlinedTextField(
                value = keyFrom, onValueChange = { keyFrom = it }, label = { Text("From") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Button(onClick = {
                act.run {
                    // JsonPrimitive of a null Int gives JSON null, so with no member picked,
                    // memberId goes out as null. The text fields are sent untrimmed.
                    val body = JsonObject(mapOf("memberId" to JsonPrimitive(pickedMemberId.value), "holder" to JsonPrimitive(keyHolder),
                        "number" to JsonPrimitive(keyNumber), "from" to JsonPrimitive(keyFrom)))
                    val result = Api.call("POST", "api/admin/door/keys", body = body)
                    // onKey receives the key value from the response; then this screen closes, as it does
                    // after "Send phone key".
                    onKey(result.get("key").str)
                    Nav.pop()
                }
            }) { Text("Issue key") }
        }
    }
}

/** Pick who gets a card, fill in its details and add it. */
@Composable
internal fun AddCardScreen(members: List<JsonElement>, onKey: (String) -> Unit) {
    // Unlike IssueKeyScreen, the member picker is drawn here: each name is a tap target, and the
    // picked one is set in medium weight.
    var pickedMemberId by remember { mutableStateOf<Int?>(null) }
    var cardHolder by remember { mutableStateOf("") }
    var cardNumber by remember { mutableStateOf("") }
    var cardFrom by remember { mutableStateOf("") }
    val act = rememberAction()
    ScreenList {
        item {
            for (m in members) {
                val memberId = m.get("id").int
                Text(m.get("name").str,
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clickable { pickedMemberId = memberId },
                    fontWeight = if (memberId == pickedMemberId) FontWeight.Medium else null)
            }
            OutlinedTextField(
                value = cardHolder, onValueChange = { cardHolder = it }, label = { Text("Holder") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            OutlinedTextField(
                value = cardNumber, onValueChange = { cardNumber = it }, label = { Text("Card number") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            OutlinedTextField(
                value = cardFrom, onValueChange = { cardFrom = it }, label = { Text("From") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Button(onClick = {
                act.run {
                    // This has the same body shape as issuing a key, except the number goes out as
                    // credentialNumber; a missing pick is sent as JSON null.
                    val body = JsonObject(mapOf("memberId" to JsonPrimitive(pickedMemberId), "holder" to JsonPrimitive(cardHolder),
                        "credentialNumber" to JsonPrimitive(cardNumber), "from" to JsonPrimitive(cardFrom)))
                    val result = Api.call("POST", "api/admin/door/cards", body = body)
                    // This screen does not pop itself. The caller's onKey decides, and
                    // DoorPerson's callback pops it and then leaves the person.
                    onKey(result.get("credentialNumber").str)
                }
            }) { Text("Add card") }
        }
    }
}

/** ---------- Notices ---------- */

@Composable
internal fun NoticesAdmin() {
    val loader = rememberLoader { Api.call("GET", "api/admin/notices") }
    val title = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val confirmSend = remember { mutableStateOf(false) }
    val act = rememberAction()

    ScreenList {
        // The compose item receives the title, message and send flag states; the flag drives the
        // dialog at the bottom.
        item { NoticesItem(act, title, message, confirmSend)(this) }
        item {
            Text("Sent notices", fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            ErrorText(loader.error)
        }
        val rows = loader.data.get("notices").list
        if (rows.isEmpty()) item {
            Placeholder(loader.loading, "No notices yet.")
        }
        items(rows) { e ->
            Card(modifier = Modifier) {
                // Each sent notice shows its detail rows, built with the action and loader,
                // followed by its message text.
                NoticesDetail(e, act, loader)(this)
                Muted(e.get("message").str, 12)
            }
        }
    }

    if (confirmSend.value) {
        // Confirming runs sendNotice inside the action, with the same title and message states the
        // compose item holds and the loader for the sent list.
        Confirm(
            title = "Email this notice to every member?", message = "It can be stopped part-way, but emails already sent can't be recalled.",
            action = "Send", onConfirm = {
                act.run { sendNotice(act, loader, title, message) }
            },
            onDismiss = { confirmSend.value = false })
    }
}

/** ---------- Messages ---------- */

@Composable
internal fun MessagesAdmin() {
    // The state object goes to the status item by reference, while its value is read here as the
    // loader key.
    val statusState = remember { mutableStateOf("") } // "" = all
    val status by statusState
    // Every request asks for 100 messages. The status is added only when one is chosen, so the
    // empty default lists every status.
    val loader = rememberLoader(status) {
        Api.call("GET", "api/admin/messages", buildMap {
            put("limit", "100")
            if (status.isNotEmpty()) put("status", status)
        })
    }
    ScreenList {
        item { MessagesAdminStatusItem(loader, statusState)(this) }
        val rows = loader.data.get("messages").list
        if (rows.isEmpty()) item { MessagesAdminEmptyItem(loader)(this) }
        // Rows are rendered by index through a builder made from the full list.
        items(rows.size) { MessagesAdminItemContent(rows)(this, it) }
    }
}

/** ---------- Operations ---------- */

@Composable
internal fun OperationsAdmin() {
    // The WhatsApp and maintenance states are delegated vars read and written only in this
    // function. The announcement and digest states are kept as MutableState objects so that
    // OperationsItem and fetchDigest can be given them.
    var waText by remember { mutableStateOf("") }
    var waIncludeEmails by remember { mutableStateOf(false) }
    var waResult by remember { mutableStateOf<String?>(null) }
    var opResult by remember { mutableStateOf<String?>(null) }
    var confirmWa by remember { mutableStateOf(false) }
    val act = rememberAction()
    val announce = remember { mutableStateOf("") }
    val overrideOptOut = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<String?>(null) }
    val confirmAnnounce = remember { mutableStateOf(false) }
    val digest = remember { mutableStateOf<String?>(null) }

    ScreenList {
        item {
            OutlinedTextField(
                value = waText, onValueChange = { waText = it }, label = { Text("WhatsApp message") },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = waIncludeEmails, onCheckedChange = { waIncludeEmails = it })
                Text("Also email")
            }
            // Send only raises the confirm flag; the request goes out from the dialog at the
            // bottom.
            Button(onClick = { confirmWa = true }) { Text("Send") }
            waResult?.let { Muted(it, 12) }
        }
        item {
            Text("Maintenance", fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        item {
            // Maintenance posts with no body, and its summary replaces any earlier one.
            Button(onClick = { act.run { opResult = operationsSummary(Api.call("POST", "api/admin/operations")) } }) {
                Text("Run")
            }
        }
        item {
            opResult?.let { Muted(it, 12) }
        }
        // The announcement controls get the text, the opt-out override, the preview and the
        // confirm flag, which opens the send dialog below.
        item { OperationsItem(act, announce, overrideOptOut, preview, confirmAnnounce) }
        item {
            Text("Weekly digest", fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            // fetchDigest runs inside the action and receives the digest state for its result.
            Button(onClick = { act.run { fetchDigest(digest) } }) { Text("Send the digest now") }
            digest.value?.let { Muted(it, 12) }
            // All buttons on this screen share the one action, so an error from any of them
            // appears here, under the digest section.
            ErrorText(act.error)
        }
    }

    if (confirmAnnounce.value) {
        // The dialog shows at most the first 200 characters of the announcement.
        Confirm(
            title = "Send this announcement?", message = announce.value.take(200), action = "Send",
            onConfirm = {
                act.run {
                    // With dryRun false this is the real send, and its summary is written into
                    // preview.
                    val body = jobj("body" to announce.value, "dryRun" to false, "overrideOptOut" to overrideOptOut.value)
                    preview.value = operationsSummary(Api.call("POST", "api/admin/announce", body = body))
                }
            },
            onDismiss = { confirmAnnounce.value = false })
    }

    if (confirmWa) {
        Confirm(
            title = "Send this WhatsApp to every member?",
            message = waText.take(200),
            action = "Send",
            onConfirm = {
                act.run {
                    // The maintenance result is cleared before the WhatsApp send, so only the new
                    // WhatsApp summary is on screen afterwards.
                    opResult = null
                    // The text goes out as typed, with the also-email choice as a JSON boolean.
                    val body = JsonObject(mapOf("message" to JsonPrimitive(waText), "includeEmails" to JsonPrimitive(waIncludeEmails)))
                    waResult = operationsSummary(Api.call("POST", "api/admin/whatsapp", body = body))
                }
            },
            onDismiss = { confirmWa = false })
    }
}

/** Human-readable summary of an operation result. */
internal fun operationsSummary(result: JsonElement): String = result.fieldNames
    .filter { it != "ok" }
    .joinToString("\n") { k ->
        val v = result.get(k)
        // Each value is tried in order: text from strOrNull first, then a non-empty list as its
        // size, then an en dash. A field holding three entries reads "3 items".
        val s = v.strOrNull ?: if (v.list.isNotEmpty()) "${v.list.size} items" else "\u2013"
        // Each line is the key passed through Fmt.label, a colon and that text. Lines are joined
        // with newlines and "ok" is left out, so a result holding only ok yields an empty summary.
        Fmt.label(k) + ": " + s
    }

/** ---------- Visibility ----------
 *  Each section of the report is shown under its own label. */

@Composable
internal fun VisibilityAdmin() {
    // This is the same report the admin home reads, shown here in full.
    val loader = rememberLoader { Api.call("GET", "api/admin/visibility") }
    // This list sets the display order, and report sections not named in it are never shown.
    val sections = listOf(
        "members" to "Members", "engagement" to "Sign-ins", "comms" to "Reachability",
        "data_quality" to "Data quality", "families" to "Families", "events" to "Events",
        "service_requests" to "Service requests")
    ScreenList {
        item {
            ErrorText(loader.error)
        }
        for ((key, label) in sections) {
            val data = loader.data.get(key)
            // A section missing from the response is skipped, both its label and its card.
            if (data.isNull) continue
            item {
                Text(label, fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            item {
                Card(modifier = Modifier) {
                    // Each field shows its text, or an en dash when strOrNull gives none.
                    for (k in data.fieldNames) Muted(Fmt.label(k) + ": " + (data.get(k).strOrNull ?: "\u2013"), 12)
                }
            }
        }
        item {
            // The loading note sits after all the sections, in its own item.
            if (loader.loading) Placeholder(true, "Loading\u2026")
        }
    }
}

/** ---------- Members ---------- */

@Composable
internal fun MembersAdmin() {
    val loader = rememberLoader { Api.call("GET", "api/admin/members") }
    val members = loader.data.get("members").list
    ScreenList {
        item {
            // The callback given to the add screen reloads this list and does not pop.
            Button(onClick = { Nav.push("Add member") { AddMemberScreen { loader.reload() } } }) { Text("Add member") }
            ErrorText(loader.error)
        }
        if (members.isEmpty()) item { Placeholder(loader.loading, "No members.") }
        // Each member row is built from the whole list and the loader, then called with its index.
        items(members.size) { MembersAdminItemContent(members, loader)(this, it) }
    }
}

@Composable
internal fun AddMemberScreen(onAdded: () -> Unit) {
    // All form states start blank or off and go to AddMemberItem together with onAdded.
    val act = rememberAction()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val wa = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val admin = remember { mutableStateOf(false) }
    val hide = remember { mutableStateOf(false) }
    val digest = remember { mutableStateOf(false) }
    ScreenList { item { AddMemberItem(act, onAdded, name, email, phone, wa, pw, admin, hide, digest)(this) } }
}

@Composable
internal fun MemberEditScreen(m: JsonElement, loader: Loader) {
    val act = rememberAction()
    // A member without a numeric id gets 0 here.
    val id = m.get("id").int ?: 0
    val name = remember { mutableStateOf(m.get("display_name").str) }
    val email = remember { mutableStateOf(m.get("email").str) }
    val phone = remember { mutableStateOf(m.get("phone").str) }
    // The WhatsApp field is seeded from phone_e164, separately from the plain phone field.
    val wa = remember { mutableStateOf(m.get("phone_e164").str) }
    // The admin switch starts on only when role is exactly "admin".
    val admin = remember { mutableStateOf(m.get("role").str == "admin") }
    val active = remember { mutableStateOf(m.get("active").bool) }
    val hide = remember { mutableStateOf(m.get("hide_contact").bool) }
    val digest = remember { mutableStateOf(m.get("notify_digest").bool) }
    ScreenList {
        // The edit item gets the loader and the id alongside every field state.
        item { MemberEditItem(act, m, id, loader, name, email, phone, wa, admin, active, hide, digest)(this) }
        item { ErrorAndInfoItem(act) }
        item { MemberEditButtonItem(act, id)(this) }
    }
}

/** ---------- Families ---------- */

@Composable
internal fun FamiliesAdmin() {
    val loader = rememberLoader { Api.call("GET", "api/admin/families") }
    val q = remember { mutableStateOf("") }
    val inactive = remember { mutableStateOf(false) }
    // Inactive families are dropped unless the toggle is on, and a blank query keeps the rest.
    // Otherwise the family title or some adult's display name must contain the query, ignoring
    // case.
    val fams = loader.data.get("families").list.filter { f ->
        (inactive.value || f.get("active").bool) && (q.value.isBlank() ||
            familyTitle(f).contains(q.value, ignoreCase = true) ||
            f.get("adults").list.any { it.get("displayName").str.contains(q.value, ignoreCase = true) })
    }
    ScreenList {
        item { FamiliesAdminItem(loader, q, inactive, fams)(this) }
        if (fams.isEmpty()) item { FamiliesEmptyItem(loader)(this) }
        items(fams) { f ->
            val id = f.get("id").int ?: 0
            Card(Modifier.clickable { Nav.push(familyTitle(f)) { FamilyEditScreen(id) } }) {
                Text(familyTitle(f), fontWeight = FontWeight.Medium)
                Muted(f.get("adults").list.size.toString() + " adults" + if (f.get("active").bool) "" else " · inactive", 12)
            }
        }
    }
}

@Composable
internal fun FamilyEditScreen(id: Int) {
    // Its own loader: the list's screen is not composed while this one is on top.
    val loader = rememberLoader { Api.call("GET", "api/admin/families") }
    // The family is looked up by id in the full list. f stays null until the list loads, or for
    // good when no family has that id.
    val f = loader.data.get("families").list.firstOrNull { it.get("id").int == id }
    val act = rememberAction()
    // The fields start from the family once it has loaded; later reloads keep what was typed.
    val loaded = f != null
    // Because these states are keyed on loaded, they are created again when the family first
    // appears. That way they start from its values rather than from the fallbacks read while f was
    // null.
    val familyName = remember(loaded) { mutableStateOf(f.get("familyName").str) }
    val displayName = remember(loaded) { mutableStateOf(f.get("displayName").str) }
    val hidden = remember(loaded) { mutableStateOf(f.get("hidden").bool) }
    // The editor always has four child slots.
    val kids = remember(loaded) { (f.get("children").list.map { it.str } + List(4) { "" }).take(4).toMutableStateList() }
    val notes = remember(loaded) { mutableStateOf(f.get("notes").str) }
    // The confirm flags sit before the early return, so they are created on every pass whether or
    // not the family has loaded.
    val confirmDeactivate = remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    if (f == null) {
        // Until the family is found, only the loader's header and its missing-or-error item are
        // drawn.
        ScreenList { item { loader.listHeader() }; item { loader.MissingOrError() } }
        return
    }
    val adults = f.get("adults").list
    ScreenList {
        item { FamilyEditItem(act, id, loader, familyName, displayName, hidden, kids, notes)(this) }
        item { ErrorAndInfoItem(act) }
        item {
            Card {
                SectionTitle("Adults")
                adults.forEachIndexed { i, a ->
                    ListRow(a.get("displayName").str, if (i == 0) "Primary" else "Spouse", chevron = false)
                    // Only spouses get a remove button, one each. These buttons receive act.busy,
                    // as Swap roles does.
                    if (i > 0) SecondaryButton("Remove spouse", act.busy) { act.run { FamilyEditDeleteSpouse(id, a, loader)() } }
                }
                // With two or more adults the roles can be swapped; with one or none, the card
                // offers adding a spouse instead.
                if (adults.size > 1) SecondaryButton("Swap roles", act.busy) { act.run { SwapRolesCall(id, loader, act)() } }
                else SecondaryButton("Add a spouse") { Nav.push("Add spouse") { AddSpouseContent(id, loader)() } }
            }
        }
        item { FamilyActiveItem(f, act, id, loader, confirmDeactivate)(this) }
        item { SecondaryButton("Delete family", color = Palette.accent) { confirmDelete = true } }
    }
    if (confirmDeactivate.value) {
        // Deactivating patches only active to false and then reloads. The family stays in the
        // admin list, which shows inactive families when its toggle is on.
        Confirm("Deactivate this family?", "It leaves the directory until it is reactivated.", "Deactivate",
            onConfirm = { act.run { Api.call("PATCH", "api/admin/families/$id", body = jobj("active" to false)); loader.reload() } },
            onDismiss = { confirmDeactivate.value = false })
    }
    if (confirmDelete) {
        // Deletion runs FamilyEditDeleteFamily with the id and the loader, inside the shared
        // action.
        Confirm("Delete this family?", "Its adults stay on as members without a family.", "Delete",
            onConfirm = { act.run { FamilyEditDeleteFamily(id, loader)() } }, onDismiss = { confirmDelete = false })
    }
}
