/*
 * Builds the member's account screen and the helpers it needs for notification settings, phone
 * door keys and opening the clubhouse door by location. AccountScreen loads the profile once and
 * reads every card's content from that one JSON object. Rows do not navigate directly; they write
 * a sub-page name into Nav.account, and a keyed effect turns that name into a pushed screen or a
 * share sheet. Setting changes and door actions run through an Action, which carries the error and
 * info text shown under each card, and most calls reload their loader afterwards so the screen
 * shows what the server now holds. Door opening first asks for location permission, then for a
 * single fresh location fix, and only then calls the server.
 */
package com.elreren.club

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.function.Consumer
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlin.coroutines.resume
import android.content.Intent
import androidx.compose.runtime.LaunchedEffect

@Composable
fun AccountScreen() {
    // The profile loader feeds every card below, and it is passed into the edit and privacy
    // screens so they can reload the same data after a save.
    val profile = rememberLoader { Api.call("GET", "api/profile") }
    val act = rememberAction()
    val uri = LocalUriHandler.current
    // These two flags decide whether the confirmation dialogs at the end of this function are
    // shown; they live outside the list so the dialogs draw over the whole scaffold.
    var confirmSignOut by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val p = profile.data
    val ctx = LocalContext.current
    // A row names its sub-page in Nav.account; it opens as a pushed screen, and sharing opens the
    // share sheet.
    LaunchedEffect(Nav.account) {
        // "players" and "doNotMail" fall through this when without any action; the key is still
        // cleared below.
        when (Nav.account) {
            "editContact" -> Nav.push("Contact details") {
                EditContactScreen(profile.data ?: JsonNull) { profile.reload() }
            }
            "privacy" -> Nav.push("Privacy") {
                val a = rememberAction()
                ScreenList { item { ProfileSettingsItem(profile.data, a, profile) } }
            }
            "calendar" -> Nav.push("Blackouts") { BlackoutsAdmin() }
            "share" -> ctx.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi | " + Club.home),
                "Refer someone"))
        }
        // Clearing the key means a second tap on the same row changes it again and restarts this
        // effect; the restart with null matches no branch.
        Nav.account = null
    }
    Scaffold(
        topBar = { },
        containerColor = Palette.paper,
    ) { pad ->
        ScreenList(Modifier.padding(pad)) {
        item { Box(Modifier.height(12.dp)) }
        // The admin panel is decided by the session, while the calendar row further down is
        // decided by the profile's own isAdmin field.
        if (Session.isAdmin()) item { AdminPanelCard() }
        item { Box(Modifier.height(10.dp)) }
        item {
        val bal = p["balance"].int
        Column(Modifier.fillMaxWidth()) {
        // The placeholder shows only while loading and before any fields have arrived, so a reload
        // of an already filled profile does not flash it again.
        if (profile.loading && p.toString() == "{}") Muted("Loading…")
        Card {
            // If firstName is blank, the first word of displayName is used, so "Ana Lee" becomes
            // "Ana".
            val name = p["firstName"].str.ifBlank { p["displayName"].str.substringBefore(" ") }
            Text(name, fontWeight = FontWeight.SemiBold)
            Clubhouse("Clubhouse", false, null, { })
            // The balance row is skipped entirely when the profile has no integer balance.
            bal?.let {
                // A balance of zero counts as credit; for -25 the label is "Balance due" and the
                // amount is formatted from 25.0, so the minus sign never shows.
                val pos = it >= 0
                // A numeric id prints as plain digits and parses, while a missing or non-numeric
                // id gives null, which also turns off the row's click.
                val memberId = p["id"]?.toString()?.toIntOrNull()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp)
                        .clickable(enabled = memberId != null) { memberId?.let { Nav.openMember(it) } },
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    Column {
                        Muted(if (pos) "Credit" else "Balance due")
                        Display(if (pos) "$" + money(it) else "$" + money(kotlin.math.abs(it.toDouble())), 32)
                        Muted(
                            if (pos) "thank you, and thanks for staying on top of it!"
                            else "thank you so much for keeping the club running!",
                            12,
                        )
                    }
                    ChevronRight(Palette.inkMuted)
                }
                Divider()
            }
            // Multi-line addresses are flattened onto one line with commas.
            p["address"].nonEmptyStr()?.let { Detail("Address", it.replace("\n", ", ")) }
        }
        ContactSummaryItem(profile, p ?: JsonNull)
        }
        }
        item { Box(Modifier.height(10.dp)) }
        item {
        Column(Modifier.fillMaxWidth()) {
        Card {
            if (Club.usesPayments) {
                Muted("Membership")
                Text(
                    p["status"].nonEmptyStr()
                        ?.replace("_", " ")?.replaceFirstChar { it.uppercaseChar() } ?: "—",
                    fontWeight = FontWeight.Medium,
                )
                val since = p["memberSince"]
                // An explicit JSON null counts the same as an absent field, so "member since"
                // never appears with an empty date.
                if (since != null && since !is JsonNull) {
                    Muted("member since ${since.str}")
                }
                p["membershipNote"].nonEmptyStr()?.let {
                    Muted(it, 12)
                }
            }
        }
        // Payment methods appear only when the server grants the canManagePayment flag.
        if (p["canManagePayment"].bool) {
            Card { PaymentMethodsCard() }
        }
        Card {
            // The referral row only sets the "share" key; the share intent itself is started by
            // the effect at the top.
            ActionRow("Refer someone → , say 'Hi | " + Club.home + "' to get referral credit!", icon = Ic.Send) {
                Nav.account = "share"
            }
            if (p["isAdmin"].bool) ActionRow("School calendar + blackouts", icon = Ic.Calendar) { Nav.account = "calendar" }
            if (Club.hasParentPortal) ActionRow("My players", icon = Ic.Users) { Nav.account = "players" }
            if (p["canManageBilling"].bool) {
                ActionRow("Mailing type") { Nav.account = "doNotMail" }
            }
            if (p["hasMembership"].bool) {
                ActionRow("Privacy", icon = Ic.EyeOff) { Nav.account = "privacy" }
            }
        }
        Card {
            Clubhouse("Notification settings", big = false, to = null, onClick = { })
            // The billing sentence is appended only for clubs that use payments, so clubs without
            // payments get a hint without it.
            Toggle("Board & e-Blasts", p["notifyEblast"].bool,
                hint = ("Special board communications, important club reminders, weather and emergency updates.\n\n" +
                     "e-Blasts are short, board-sent notices (such as weather alerts, skating cancelations, " +
                     "safe-skating policy updates, street-parking reminders during Races, and holiday closures). " +
                     (if (Club.usesPayments) "Membership and billing notices are always sent too, no matter what you choose here."
                      else "")).trimIndent()) {
                    // Each toggle sends only its own key in the PATCH, and then reloads, so the
                    // switch shows the value the server stored.
                    act.run { setNotify("notifyEblast", it, act, profile) }
            }
            if (p["canTextNotices"].bool) {
                Toggle("Text me short notices too",
                    p["notifyNoticesText"].bool,
                    hint = "If Board & e-Blasts is also on, send these by text to " +
                        (p["phone"].nonEmptyStr() ?: "your phone") + " as well as by email. " +
                        "Standard carrier rates may apply.") {
                    act.run { setNotify("notifyNoticesText", it, act, profile) }
                }
                // The hint under the text toggle explains the first thing blocking texts: Board &
                // e-Blasts being off takes priority over a missing phone number.
                if (p["notifyEblast"].bool == false) {
                    Muted("Text notices need Board & e-Blasts on — turn it on to choose this.", 12)
                } else if (p["phone"].nonEmptyStr() == null) {
                    Muted("Add a phone number above and turn on text notices to get these as texts.", 12)
                }
            }
            Toggle("Subscribe to club Racemail campus", p["newsletterEmail"].bool) {
                act.run { setNotify("newsletterEmail", it, act, profile) }
            }
        }
        }
        }

        // Push, door key and door open sections are each gated by a club-wide setting; the door
        // sections also hide themselves based on what the server reports.
        item { if (Club.usesPush) Card { PushCard() } }
        item { if (Club.hasDoorLocks) DoorKeySection() }
        item { if (Club.hasDoorLocks) DoorOpenSection() }
        item { AccountScreenCard(uri) }

        item {
            // A blank support URL falls back to a mailto link for the support email, so the row
            // always has something to open.
            val uri2 = if (Club.supportUrl.isNotBlank()) Club.supportUrl else "mailto:" + Club.supportEmail
            Column(Modifier.fillMaxWidth()) {
            val shape = RoundedCornerShape(10.dp)
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp)
                    .border(1.dp, Palette.line, shape).clickable { uri.openUri(uri2) }.padding(12.dp),
                Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
            ) {
                Ic.Globe(Palette.accent, size = 18.dp)
                Column(Modifier.weight(1f)) {
                    Text("Need help?", fontWeight = FontWeight.Medium)
                    Muted("Questions or problems? Open the club help page (or email " +
                        Club.supportEmail + ").", 12)
                }
                Ic.ExternalLink(Palette.inkMuted)
            }
            }
        }

        item {
        Column(Modifier.fillMaxWidth()) {
            Spacer(Modifier.height(6.dp))
            // Sign out only raises the confirmation flag; the real sign-out runs from the dialog
            // below.
            TextButton(onClick = { confirmSignOut = true }) { Text("Sign out") }
            // Account deletion is a request, kept last.
            val dshape = RoundedCornerShape(10.dp)
            Row(
                Modifier.fillMaxWidth().padding(top = 28.dp)
                    .clip(dshape).clickable { confirmDelete = true }
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
            ) {
                Ic.AlertTriangle(Palette.accent, size = 18.dp)
                Text("Delete my account", color = Palette.accent, fontWeight = FontWeight.Medium)
            }
            Text("Some records must be retained by the board for a time after you request deletion.",
                fontSize = 11.sp, color = Palette.inkMuted,
                modifier = Modifier.padding(start = 12.dp))
            // Errors and info messages from the toggles, sign-out and deletion request all share
            // this one Action and appear here at the bottom.
            ErrorText(act.error)
            InfoText(act.info)
        }
        }
        }
    }
    if (confirmSignOut) {
        // Confirming runs the sign-out through the shared Action; dismissing only lowers the flag.
        Confirm(
            title = "Sign out of ${Club.shortName}?",
            message = "You'll need your email and password to sign back in.",
            action = "Sign out",
            onConfirm = { act.run { accountScreenSignOut() } },
            onDismiss = { confirmSignOut = false },
        )
    }
    if (confirmDelete) {
        // Confirming sends a deletion request through the shared Action; the dialog wording tells
        // the member the board carries it out.
        Confirm(
            title = "Delete your account?",
            message = "The board will delete your ${Club.shortName} account and personal information and let you know by email. You won't be able to sign in afterwards.",
            action = "Request deletion",
            onConfirm = { act.run { accountScreenDeleteRequest(act) } },
            onDismiss = { confirmDelete = false },
        )
    }
}

// Contact details — edit then return to the Account menu.
@Composable
internal fun EditContactScreen(me: JsonElement, back: () -> Unit) {
    // Each field is seeded from the profile once, when first remembered, so later profile reloads
    // do not overwrite what the user is typing.
    val name = remember { mutableStateOf(me["displayName"].str) }
    // Do not offer placeholder .invalid emails to edit.
    val email = remember {
        val raw = me["email"].str
        // Addresses ending in ".invalid" show as an empty field. Saving it unchanged sends a blank
        // email, which the club keeps as it was, rather than the placeholder.
        mutableStateOf(if (raw.endsWith(".invalid")) "" else raw)
    }
    val phone = remember { mutableStateOf(me["phone"].str) }
    val act = rememberAction()
    ScreenList {
        item { Column(Modifier.fillMaxWidth()) {
            // The check is run on the digits of the phone text, so formatting characters in the
            // field do not count.
            val d = PhoneFmt.digits(phone.value)
            // An empty phone, ten digits, or eleven digits starting with 1 are accepted;
            // "15551234567" passes, while "25551234567" fails.
            val phoneOk = d.isEmpty() || d.length == 10 || (d.length == 11 && d[0] == '1')
            // The item's Save calls back and closes the form only after the call returns, so a
            // failed save keeps the form open with its error.
            EditContactItem(act, back, name, email, phone, name.value.isNotBlank() && phoneOk)
            Clubhouse("Saving updates them for the clubhouse email distribution list used by volunteers, event notices, and building communications.",
                big = false, to = null, onClick = { })
        Row(Modifier.fillMaxWidth().padding(top = 20.dp),
            Arrangement.spacedBy(10.dp, Alignment.End), Alignment.CenterVertically) {
            // Cancel pops the screen without saving, and leaves the profile as it was.
            TextButton(onClick = { Nav.pop() }) { Text("Cancel") }
        }
        }}
    }
}

// Status badge for a phone door key.
@Composable
fun KeyPill(status: String) = when (status) {
    "active" -> Pill("Active", Palette.going)
    "invited" -> Pill("Invitation sent", Palette.accent2)
    "failed" -> Pill("Couldn't send", Palette.accent)
    "pending" -> Pill("Setting up", Palette.inkSoft)
    else -> Pill("Turned off", Palette.inkSoft)
}

@Composable
private fun DoorKeySection() {
    // The door-key list, flags and suggestions all come from one loader, which the key actions
    // below are given so they can refresh it.
    val d = rememberLoader { Api.call("GET", "api/door-keys") }
    val act = rememberAction()
    // The family form fields are kept as separate MutableState holders so sendDoorKeyInvite can
    // receive them directly, while the delegates below give short names for reading and writing
    // the same state.
    val familyState = remember { mutableStateOf(false) }
    val firstState = remember { mutableStateOf("") }
    val lastState = remember { mutableStateOf("") }
    val emailState = remember { mutableStateOf("") }
    var family by familyState
    var first by firstState
    var last by lastState
    var email by emailState
    // Holds the key waiting for the turn-off confirmation; null means no dialog.
    var turningOff by remember { mutableStateOf<JsonElement?>(null) }

    // Every remember call sits above this early return, so each composition makes the same calls
    // in the same order whether or not the section shows.
    if (!d.data["enabled"].bool) return

    Column {
        SectionTitle("Clubhouse door key")
        Card {
            Muted("Open the clubhouse door with your phone. ProdataKey (pdk.io) " +
                "emails an invitation: install their app, accept it, then hold your phone " +
                "near the reader. Your key card keeps working too.")

            // Revoked keys are dropped from the list; every other status is shown with its badge.
            val keys = d.data["keys"].list.filter {
                it["status"].str != "revoked"
            }
            keys.forEach { k ->
                Row(Modifier.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(if (k["isSelf"].bool) "You" else k["holderName"].str,
                            fontWeight = FontWeight.Medium)
                        Muted(k["holderEmail"].str, 12)
                    }
                    KeyPill(k["status"].str)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    val id = k["id"].int
                    // Each key shows only the button that matches its state: Resend for invited,
                    // Try again for failed, and Turn off wherever the server allows revoking.
                    if (k["status"].str == "invited") {
                        TextButton(onClick = { act.run { doorKeyResend(id, act, d) } }) { Text("Resend") }
                    }
                    if (k["status"].str == "failed") {
                        TextButton(onClick = { act.run { doorKeyRetry(id, act, d) } }) { Text("Try again") }
                    }
                    if (k["canRevoke"].bool) {
                        // Turn off does not revoke at once; it stores the key so the confirmation
                        // dialog at the end appears.
                        TextButton(onClick = { turningOff = k }) { Text("Turn off") }
                    }
                }
                Divider()
            }

            // Add your own phone if you don't have one yet.
            if (!d.data["hasSelfKey"].bool) {
                // The self-invite button stays disabled when the server has no email for the
                // member, and the note below says why.
                PrimaryButton("Send me a phone key", act.busy,
                    !d.data["myEmail"].isNull) {
                    act.run { doorKeyInvite(act, d) }
                }
                if (d.data["myEmail"].isNull)
                    Muted("Add your email under Contact details first. That's where the invitation goes.")
            }

            if (d.data["canAdd"].bool) {
                // The first tap opens the family form instead of sending anything, prefilled with
                // the partner name the server suggests.
                if (!family) {
                    SecondaryButton("Add a key for my spouse or family") {
                        family = true
                        first = d.data["suggestPartner"]["firstName"].str
                        last = d.data["suggestPartner"]["lastName"].str
                    }
                } else {
                    Field("First name", first, { first = it })
                    Field("Last name", last, { last = it })
                    Field("Their email", email, { email = it }, keyboardType = KeyboardType.Email)
                    PrimaryButton("Send their key", act.busy,
                        first.isNotBlank() && email.contains('@')) {
                        // Passing the state holders rather than their values lets the call read
                        // the form and change its fields and visibility.
                        act.run { sendDoorKeyInvite(act, d, firstState, lastState, emailState, familyState) }
                    }
                }
            }

            ErrorText(act.error)
            InfoText(act.info)
        }
    }

    turningOff?.let { k ->
        Confirm(
            title = "Turn off this phone key?",
            message = "It will stop opening the door straight away.",
            action = "Turn off",
            onConfirm = { act.run { deleteDoorKey(k, act, d) } },
            onDismiss = { turningOff = null },
        )
    }
}

// Opens the door by sending the phone's location to the server.
@Composable
private fun DoorOpenSection() {
    val ctx = LocalContext.current
    // The loader reports whether this member may open the door and whether the door is set up;
    // both must be true for the section to appear.
    val st = rememberLoader { Api.call("GET", "api/door/open") }
    val act = rememberAction()
    val perm = rememberLauncherForActivityResult(
        remember { ActivityResultContracts.RequestMultiplePermissions() }
    ) { granted ->
        when {
            // Either a fine or a coarse grant is enough to proceed, since currentLocation can fall
            // back to the network provider.
            granted.values.any { it } -> act.run { openDoor(ctx, act) }
            else -> act.error = "Location is off for ${Club.shortName}. Turn it on in Settings so the club can tell you're at the door."
        }
    }

    // As in the key section, the launcher and loader are created above this return so composition
    // order stays fixed.
    if (!st.data["allowed"].bool || !st.data["configured"].bool) return

    Column {
        SectionTitle("Open the door")
        Card {
            // The radius comes from the server and defaults to 150 metres when absent; it is only
            // shown as text here, not checked on the phone.
            val r = st.data["radiusM"].int ?: 150
            Muted("Opens the clubhouse door when you're within $r m of it.")
            PrimaryButton("Open the door", act.busy) {
                // Only the fine grant skips the prompt, so a user with approximate location alone
                // is asked again and then goes ahead with whatever is granted.
                val fine = ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                if (fine == PackageManager.PERMISSION_GRANTED) {
                    act.run { openDoor(ctx, act) }
                } else {
                    perm.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ))
                }
            }
            ErrorText(act.error)
            InfoText(act.info)
        }
    }
}

internal suspend fun openDoor(ctx: Context, act: Action) {
    // With no location at all, an ApiError with a readable message is thrown and the door call is
    // never made.
    val loc = currentLocation(ctx)
        ?: throw ApiError("Couldn't get your location. Step outside or turn on Location and try again.")
    // The accuracy is sent with the coordinates so the server can judge the fix along with its
    // position.
    val r = Api.call("POST", "api/door/open", body = jobj(
        "lat" to loc.latitude,
        "lon" to loc.longitude,
        "accuracy" to loc.accuracy.toDouble(),
        "source" to "android",
    ))
    // With a door name in the reply the message reads "Door opened: " plus that name; without one
    // it reads "Door opened.".
    act.info = "Door opened${r["door"].strOrNull?.let { ": $it" } ?: "."}"
}

// Asks for a single fresh location fix, giving up after 15 seconds.
private suspend fun currentLocation(ctx: Context): Location? {
    // GPS is chosen when fine location is granted and GPS is on; otherwise the network provider is
    // used if it is on, and with neither the result is null.
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val provider = when {
        // GPS needs the fine-location grant; with approximate location alone the network gives the fix.
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED &&
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> return null
    }
    // After 15000 ms without a fix, the block gives null and the last known location is used
    // instead.
    val fresh = withTimeoutOrNull(15000) {
        suspendCancellableCoroutine { cont ->
            // When the timeout cancels the wait, the location request is cancelled with it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The signal is tied to the coroutine so a timeout or cancellation also stops the
                // platform request.
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                // On newer releases the platform may deliver a null location, which goes through
                // as a null fix and leads to the last known fallback.
                lm.getCurrentLocation(provider, signal, ctx.mainExecutor, Consumer { loc ->
                    if (cont.isActive) cont.resume(loc)
                })
            } else {
                // Older releases use a one-shot listener on the main looper in place of
                // getCurrentLocation.
                val listener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        if (cont.isActive) cont.resume(loc)
                    }
                }
                // Removing the listener on cancellation keeps a timed-out request from holding
                // location updates.
                cont.invokeOnCancellation { lm.removeUpdates(listener) }
                @Suppress("DEPRECATION")
                lm.requestSingleUpdate(provider, listener, ctx.mainLooper)
            }
        }
    }
    // Fall back to the last known location if no fresh fix arrived.
    return fresh ?: lm.getLastKnownLocation(provider)
}

// Turns one notification setting on or off, then reloads the profile.
internal suspend fun setNotify(key: String, value: Boolean, act: Action, profile: Loader) {
    // Only the one changed key is sent, so the other settings are not touched by this request.
    Api.call("PATCH", "api/profile", body = jobj(key to value))
    // Reloading after the PATCH makes the toggles and hints on the account screen follow the
    // stored value; if the PATCH throws, this reload is skipped.
    profile.reload()
}
