/*
 * Renders the club's member directory, a family's detail page and a chat screen with the assistant
 * called Dude. DirectoryScreen and MemberPage both load "api/members", and familyTitle is the
 * shared naming rule for search, sorting, navigation titles and the family header.
 * DirectoryScreenItemClick pushes FamilyScreen for a tapped family through Nav. DudeScreen keeps
 * the conversation in a state list seeded from "api/concierge" and posts each new user message to
 * the same endpoint. Its action's busy flag shows a loading row and disables the send button until
 * the reply arrives.
 */
package com.elreren.club

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the search text in local state and rebuilds the filtered, sorted family list on every
 * recomposition, so typing updates the results directly.
 */
@Composable
fun DirectoryScreen() {
    val members = rememberLoader { Api.call("GET", "api/members") }
    var query by remember { mutableStateOf("") }

    Scaffold(
        topBar = { Text("Directory", Modifier.padding(16.dp), fontWeight = FontWeight.SemiBold) },
        containerColor = Palette.paper,
    ) { padding ->
        val families = members.data["families"].list
            .filter {
                // A blank query keeps every family; otherwise a family stays if its title or any
                // adult's displayName contains the query, ignoring case, so "ann" matches an adult
                // named "Joanne". Children's names are not searched. The sort uses plain String
                // order on familyTitle, which is case-sensitive.
                query.isBlank() ||
                    familyTitle(it).contains(query, ignoreCase = true) ||
                    it["adults"].list.any { a ->
                        a["displayName"].str.contains(query, ignoreCase = true)
                    }
            }
            .sortedBy { familyTitle(it) }
        // The search field is the first list item, so it scrolls away with the results rather than
        // staying pinned.
        ScreenList(Modifier.padding(padding)) {
            item {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    label = { Text("Search families or people") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
            }
            // Shown whenever the filtered list is empty, whether the filter excluded everything or
            // the response held no families.
            if (families.isEmpty()) item {
                Text("No matches.", color = Palette.ink3, fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp))
            }
            items(families.size) { DirectoryScreenItem(families)(this, it) }
        }
    }
}

/** One directory row: the family's title and its kids. */
@Composable
fun DirectoryScreenItemContent(f: JsonElement) {
    val name = familyTitle(f)
    // Each child entry is read as a string, and blank names are dropped so no empty commas appear
    // in the joined line.
    val kids = f["children"].list.map { it.str }.filter { it.isNotBlank() }
    Column(Modifier.fillMaxWidth()) {
        Text(name, fontSize = 15.sp)
        if (kids.isNotEmpty()) {
            Text(kids.joinToString(", "), color = Palette.ink3, fontSize = 11.5.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Tapping a directory row opens that family's page. */
fun DirectoryScreenItemClick(f: JsonElement): () -> Unit = { Nav.push(familyTitle(f)) { FamilyScreen(f) } }

/** The family page of the member with [id], found in the directory. */
@Composable
fun MemberPage(id: Int) {
    val members = rememberLoader { Api.call("GET", "api/members") }
    // Picks the first family with an adult whose id equals the given id; if none matches, the list
    // shows the loader's header and its missing-or-error state instead.
    val f = members.data["families"].list.firstOrNull { it["adults"].list.any { a -> a["id"].int == id } }
    if (f != null) FamilyScreen(f)
    else ScreenList { item { members.listHeader() }; item { members.MissingOrError() } }
}

/** Round avatar: the loaded photo when there is one, else the name's initials. */
@Composable
fun Avatar(key: String?, name: String, size: Int) {
    // Keying remember on key resets the bitmap to null when the key changes, so the previous photo
    // never shows for a new person; the LaunchedEffect restarts on the same key, and a null key
    // keeps the initials.
    var bmp by remember(key) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(key) { if (key != null) bmp = Api.image(key) }
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(Palette.paper2),
        contentAlignment = Alignment.Center,
    ) {
        // Initials are the uppercased first character of each space-separated word, capped at two:
        // "mary ann lee" gives "MA". Empty pieces from doubled spaces are skipped by mapNotNull.
        bmp?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Text(
                name.split(" ").mapNotNull { it.firstOrNull()?.toString()?.uppercase() }.take(2).joinToString(""),
                color = Palette.accent2, fontWeight = FontWeight.SemiBold,
            )
    }
}

/** Title of a family: its shared display name first, else the adults' display names
 *  joined with " & ", else the family name. */
fun familyTitle(f: JsonElement): String {
    // A present displayName wins even if it is blank. Without it, adults "Sam" and "Alex" give
    // "Sam & Alex"; with no adults the join is empty, so familyName is used.
    val s = f["displayName"].strOrNull
    if (s != null) return s
    return f["adults"].list.joinToString(" & ") { it["displayName"].str }
        .ifBlank { f["familyName"].str }
}

@Composable
fun FamilyScreen(f: JsonElement) {
    // The URI handler is read once here and shared by each contact row and the SMS button.
    val uri = LocalUriHandler.current
    ScreenList {
        item { FamilyScreenItem(f)(this) }
        item {
            val fname = familyTitle(f)
            Column(
                Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Palette.forest, Palette.palm)))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // familyName appears as a subtitle only when the title came from displayName or
                // the adults' names, so it is never printed twice.
                if (fname != f["familyName"].str) {
                    Text(f["familyName"].str, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                }
                Text("Club member family", color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp)
            }
        }
        // Each adult gets a row of its own, followed by a divider.
        for (a in f["adults"].list) item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    FamilyContactItem(a, uri)(this@item)
                }
                Spacer(Modifier.width(8.dp))
                // Spaces are stripped from the phone number before building the "sms:" URI; the
                // button shows a phone glyph but opens messaging.
                RoundIconButton({ uri.openUri("sms:${a["phone"].str.replace(" ", "")}") }, {
                    PhoneGlyph(Palette.forest)
                }, Palette.amberBg, modifier = Modifier.size(36.dp), size = 18.dp)
            }
            HairlineDivider()
        }
        val kids = f["children"].list.map { it.str }.filter { it.isNotBlank() }
        if (kids.isNotEmpty()) item {
            SectionHead("Kids")
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                kids.forEach { StatusPill(it, Palette.forest, Palette.amberBg) }
            }
        }
    }
}

/* ---------- Dude ---------- */

@Composable
fun DudeScreen() {
    // Each message is a (role, text) pair; role "user" or "assistant" comes from the server
    // history or from local appends.
    val messages = remember { mutableStateListOf<Pair<String, String>>() }
    var input by remember { mutableStateOf("") }
    val act = rememberAction()
    val list = rememberLazyListState()

    // Runs once per screen entry. Any failure loading the history is swallowed, so the screen
    // falls through to the greeting instead of showing an error.
    LaunchedEffect(Unit) {
        try {
            val resp = Api.call("GET", "api/concierge")
            resp["messages"].list.forEach {
                messages.add(it["role"].str to it["text"].str)
            }
        } catch (e: Exception) {
        }
        if (messages.isEmpty()) {
            // Greets the member by the first word of their displayName; a single-word name is used
            // whole.
            val name = Session.member["displayName"].str.substringBefore(' ')
            messages.add("assistant" to
                "Hi $name! Ask me what's on the calendar, check a date, or book the club.")
        }
    }
    // Keyed on the list size, so each appended message scrolls the list to the newest entry.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) list.animateScrollToItem(messages.lastIndex)
    }

    // Clears the input and shows the user's message before the request starts. The assistant reply
    // is appended only if the call succeeds, and a failure surfaces through act.error, leaving the
    // user message without a reply.
    fun send() {
        val text = input.trim()
        if (text.isEmpty()) return
        input = ""
        messages.add("user" to text)
        act.run {
            val resp = Api.call("POST", "api/concierge", body = JsonObject(mapOf("text" to JsonPrimitive(text))))
            messages.add("assistant" to resp["text"].str)
        }
    }

    Scaffold(
        topBar = { Text("Dude", Modifier.padding(16.dp), fontWeight = FontWeight.SemiBold) },
        containerColor = Palette.paper,
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().imePadding()) {
            LazyColumn(
                state = list,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
            ) {
                items(messages.size) { DudeScreenItem(messages)(this, it) }
                // The loading row sits after the last message while a reply is pending.
                if (act.busy) item { LoadingRow() }
            }
            ErrorText(act.error)
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = input, onValueChange = { input = it },
                    placeholder = { Text("Ask Dude…") },
                    maxLines = 4,
                    modifier = Modifier.weight(1f),
                )
                // Disabling the button while busy keeps a second message from being sent before
                // the current reply comes back.
                IconButton(onClick = ::send, enabled = !act.busy) {
                    SendIcon(tint = Palette.forest)
                }
            }
        }
    }
}
