/*
 * Shows the service requests list and a lost-and-found board, and holds the forms and detail view
 * that change them. ServiceScreen loads both lists through rememberLoader and switches between
 * them on a segmented control. Its floating button pushes the matching form onto Nav, and the
 * form's onDone reloads that list. A lost-and-found card opens LostFoundDetail, where claim,
 * resolve and delete requests run through rememberAction; resolve and delete then call onDone,
 * which reloads the board and pops the screen. NewLostFoundScreen previews a picked image
 * downscaled by scaled, and on submit uploads the photo before posting so the returned key can go
 * in the body.
 */
package com.elreren.club

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ---------------- Service requests
@Composable
fun ServiceScreen() {
    // Holds the second value of the chosen pair from the Segmented list below. Every check
    // compares only against "requests", so any other value shows lost & found.
    val pane = remember { mutableStateOf("requests") }
    // Both loaders are created up front whatever the pane, so switching panes keeps their data
    // instead of fetching again.
    val req = rememberLoader { Api.call("GET", "api/service-requests") }
    val lf = rememberLoader { Api.call("GET", "api/lost-found") }

    // The floating button acts on the current pane. The request form's callback only reloads req,
    // while the lost & found callback also reloads lf and pops the form.
    Scaffold(
        topBar = {},
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    if (pane.value == "requests") Nav.push("New request") { NewRequestScreen { req.reload() } }
                    else Nav.push("Post an item") { NewLostFoundScreen { lf.reload(); Nav.pop() } }
                },
                containerColor = Palette.accent,
            ) { Icon(Icons.Filled.Add, contentDescription = "New", tint = Palette.cream) }
        },
        containerColor = Palette.paper,
    ) { pad ->
        ScreenList(Modifier.padding(pad)) {
            item { Segmented(listOf("Requests" to "requests", "Lost & found" to "lostfound"), pane) }
            if (pane.value == "requests") {
                item { InlineError(req.error) }
                // A missing or non-list "requests" field reads as empty, so during the first load
                // this shows "Loading…" rather than the empty message.
                val items = req.data["requests"].list
                if (items.isEmpty()) item { Muted(if (req.loading) "Loading…" else "No requests yet.") }
                items(items) { r ->
                    Card {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the title all the remaining width, which pushes the
                            // status pill to the end of the row.
                            Text(r["title"].str, color = Palette.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Pill(r["status"].str, statusColor(r["status"].str))
                        }
                        Muted(Fmt.relative(r["createdAt"]))
                    }
                }
            } else {
                item { InlineError(lf.error) }
                val items = lf.data["items"].list
                if (items.isEmpty()) item { Muted(if (lf.loading) "Loading…" else "Nothing posted yet.") }
                items(items) { i ->
                    LostFoundCard(i) { Nav.push("Lost & found") { LostFoundDetail(i) { lf.reload(); Nav.pop() } } }
                }
            }
        }
    }
}

/**
 * "closed" and "resolved" share a colour, and any unlisted status falls to inkSoft; for example
 * "pending" gives inkSoft.
 */
fun statusColor(s: String): Color = when (s) {
    "open" -> Palette.accent
    "in_progress" -> Palette.accent2
    "closed", "resolved" -> Palette.going
    else -> Palette.inkSoft
}

// ---------------- Lost & Found ----------------
@Composable
private fun LostFoundCard(item: JsonElement, onClick: () -> Unit) {
    // Any kind other than "lost", including a missing one, is shown as Found.
    val lost = item["kind"].str == "lost"
    Card(modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Pill(if (lost) "Lost" else "Found", if (lost) Palette.accent else Palette.going)
            Spacer(Modifier.width(8.dp))
            Text(item["title"].str, color = Palette.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Every status other than "open" shows the Returned pill, an empty status included.
            if (item["status"].str != "open") Pill("Returned", Palette.inkSoft)
        }
        // Keeps only non-blank parts. With location "Tram 2" and a blank whenText the line is just
        // "Tram 2"; when both are blank it is empty and the next line skips it.
        val sub = listOfNotNull(
            item["location"].strOrNull?.takeIf { it.isNotBlank() },
            item["whenText"].strOrNull?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        if (sub.isNotBlank()) Muted(sub)
        Muted("Posted by ${item["postedByName"].str} · ${Fmt.relative(item["createdAt"])}")
    }
}

@Composable
private fun LostFoundDetail(item: JsonElement, onDone: () -> Unit) {
    // This note is shared by the claim card and ServiceLazyListLambda.
    val message = remember { mutableStateOf("") }
    val act = rememberAction()
    val photo = remember { mutableStateOf<Bitmap?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val contact = remember { mutableStateOf("") }

    // Keyed on Unit, so the photo is fetched once when the screen enters composition. Posts
    // without a photoKey never call Api.image.
    LaunchedEffect(Unit) {
        val key = item["photoKey"].strOrNull
        if (key != null) photo.value = Api.image(key)
    }

    // A missing id becomes 0, and that value still goes into the claim, resolve and delete URLs.
    val id = item["id"].int ?: 0

    ScreenList {
        item {
            val lost = item["kind"].str == "lost"
            val returned = item["status"].str != "open"
            // The photo card appears only after the fetch has set a bitmap.
            photo.value?.let { p ->
                Card(modifier = Modifier.padding(bottom = 10.dp)) {
                    Image(p.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp).clip(RoundedCornerShape(12.dp)))
                }
            }
            Row {
                Pill(if (lost) "Lost" else "Found", if (lost) Palette.accent else Palette.going)
                if (returned) { Spacer(Modifier.width(6.dp)); Pill("Returned", Palette.inkSoft) }
            }
            Spacer(Modifier.height(8.dp))
            Text(item["title"].str, color = Palette.ink, fontWeight = FontWeight.Bold, fontSize = 19.sp)
            Spacer(Modifier.height(4.dp))
            val sub = listOfNotNull(
                item["location"].strOrNull?.takeIf { it.isNotBlank() },
                item["whenText"].strOrNull?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (sub.isNotBlank()) Muted(sub)
            Muted("Posted by ${item["postedByName"].str} · ${Fmt.relative(item["createdAt"])}")
            Spacer(Modifier.height(8.dp))
            Muted(item["details"].str)
        }

        // The claim card is offered only to someone who did not post the item, and only while it
        // is open.
        if (!item["mine"].bool && item["status"].str == "open") {
            item {
                val lost = item["kind"].str == "lost"
                Card(modifier = Modifier.padding(top = 8.dp)) {
                    AppField("", message, placeholder = "Add a note (optional)")
                    Ghost(if (lost) "I found this!" else "This is mine") {
                        // Unlike resolve and delete, the claim does not call onDone, so this
                        // screen stays open after it.
                        act.run {
                            Api.call("POST", "api/lost-found/$id/claim", body = buildJsonObject { put("message", message.value) })
                        }
                    }
                }
            }
        }

        // The returned lambda is applied to this list scope, so any items it adds fall between the
        // claim card and the error line. It receives the same state holders as the rest of the
        // screen.
        ServiceLazyListLambda(item, message, act, id, photo, onDone, contact)(this)

        item { InlineError(act.error); InfoText(act.info) }

        // Resolve and delete appear only when the server marks the item as manageable.
        if (item["canManage"].bool) {
            item {
                val returned = item["status"].str != "open"
                Spacer(Modifier.height(10.dp))
                Card {
                    Row {
                        // The same resolve endpoint serves both labels. onDone runs inside the
                        // same action and only after the call returns.
                        AppButton(if (returned) "Reopen" else "Mark returned", modifier = Modifier.weight(1f), onClick = {
                            act.run {
                                Api.call("POST", "api/lost-found/$id/resolve")
                                onDone()
                            }
                        })
                    }
                    // This only raises the flag; the delete itself waits for the dialog below.
                    Ghost("Delete", color = Palette.accent) { confirmDelete.value = true }
                }
            }
        }
    }

    // The dialog sits outside the list so it overlays it. onConfirm leaves confirmDelete set and
    // relies on onDone to leave the screen.
    if (confirmDelete.value) {
        Confirm(title = "Delete this post?", message = "It's removed for everyone.", action = "Delete",
            onConfirm = {
                act.run {
                    Api.call("DELETE", "api/lost-found/$id")
                    onDone()
                }
            },
            onDismiss = { confirmDelete.value = false })
    }
}

@Composable
internal fun NewRequestScreen(onDone: () -> Unit) {
    val title = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    // The category and priority defaults are passed with the text fields to NewRequestCardItem.
    val category = remember { mutableStateOf("maintenance") }
    val priority = remember { mutableStateOf("normal") }
    val act = rememberAction()

    ScreenList {
        item {
            // NewRequestCardItem returns an item-scope lambda, which is invoked here with this
            // scope.
            NewRequestCardItem(act, onDone, title, details, category, priority).invoke(this)
        }
    }
}

@Composable
internal fun NewLostFoundScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val kind = remember { mutableStateOf("lost") }
    val title = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val whenT = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    val uri = remember { mutableStateOf<Uri?>(null) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    val act = rememberAction()
    // PickVisualMedia gives null when the picker is cancelled, which clears uri and then the
    // preview.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u -> uri.value = u }
    // Keyed on the Uri, so each new pick is decoded again on the IO dispatcher and capped at 1600
    // px on its longer side.
    LaunchedEffect(uri.value) {
        preview.value = uri.value?.let { u -> withContext(Dispatchers.IO) { scaled(ctx, u, 1600) } }
    }

    ScreenList {
        item {
            LabeledField("Type") { Segmented(listOf("I lost something" to "lost", "I found something" to "found"), kind) }
            LabeledField("Photo (optional)") {
                if (preview.value != null) {
                    Image(preview.value!!.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp).clip(RoundedCornerShape(12.dp)))
                    Spacer(Modifier.height(4.dp))
                }
                Ghost(if (preview.value != null) "Change photo" else "Add a photo") {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }
            LabeledField("What is it?") { AppField("", title, placeholder = "Black wallet") }
            LabeledField("Location") { AppField("", location, placeholder = "Tram 2 to Cornwall") }
            LabeledField("When") { AppField("", whenT, placeholder = "Today, ~7:30am") }
            LabeledField("Details (optional)") { AppField("", details, placeholder = "Any distinguishing marks…", singleLine = false) }
            AppButton("Post item", onClick = {
                act.run {
                    // The photo is uploaded first, and only if one was picked, so its key can go
                    // in the POST body.
                    val photoKey = uri.value?.let { u -> Api.uploadPhoto(ctx, u) }
                    Api.call("POST", "api/lost-found", body = buildJsonObject {
                        put("kind", kind.value)
                        put("title", title.value)
                        put("location", location.value)
                        put("whenText", whenT.value)
                        put("details", details.value)
                        if (photoKey != null) put("photoKey", photoKey)
                    })
                    onDone()
                }
            })
            InlineError(act.error)
        }
    }
}

// Decodes the image downsampled by powers of two, then scales it so its longer side is at most max.
fun scaled(ctx: Context, uri: Uri, max: Int): Bitmap? = try {
    // This bounds-only pass fills outWidth and outHeight without allocating pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, opts) }
    var sample = 1
    // Doubles the sample while halving again would still reach max. For 4000x3000 with max 1600,
    // sample 2 passes because 2000 is at least 1600, and sample 4 stops because 1000 is below it.
    // If the bounds pass failed, outWidth is -1 and sample stays 1.
    while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= max) sample *= 2
    val bmp = ctx.contentResolver.openInputStream(uri)?.use { input2 ->
        BitmapFactory.decodeStream(input2, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
    // Null when the second stream cannot be opened or decoding fails.
    if (bmp == null) null
    else {
        // Continuing the example, the 2000x1500 decode gets scale 0.8 and becomes 1600x1200. A
        // scale of 1 or more returns the bitmap as decoded.
        val scale = max.toFloat() / max(bmp.width, bmp.height)
        if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
    }
} catch (e: Exception) { null }
