/*
 * Drives the Account tab end to end under Robolectric. Each test signs in through the screens and
 * acts as a member would. It then checks both the visible text and, where stored state matters,
 * the data read back through Api.call. appRule supplies one pair: its first element is registered
 * as the JUnit rule, and its second taps, types and waits. Door tests feed locations through the
 * shadowed LocationManager and answer the permission prompt by calling onRequestPermissionsResult
 * directly. Outgoing intents are read from the shadow activity's queue of started activities.
 */
package com.elreren.club

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Profile and contact, notifications and privacy, phone keys, the door, deletion. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Both halves come from one appRule call, so the rule JUnit runs and the rule the tests drive
     * belong together; only the first carries the annotation.
     */
    private val app = appRule()
    @get:Rule val chain = app.first
    private val rule = app.second

    /**
     * Reads the profile from the API in a blocking call, so assertions check what was stored
     * rather than what the screen shows.
     */
    private fun profile() = runBlocking { Api.call("GET", "api/profile") }

    /**
     * Waiting for Credit makes later steps start only after the Account tab has drawn its profile
     * card.
     */
    private fun openAccount(email: String, pw: String) {
        rule.signIn(email, pw)
        rule.tap("Account")
        rule.waitText("Credit")
    }

    @Test fun profileCardAndEditingContactDetails() {
        openAccount(MEMBER, MEMBER_PW)
        rule.waitText("Sam")
        rule.waitText("$0.00")
        rule.waitText("(305) 555-0103")
        rule.waitText("sam@club.example")
        rule.tap("Edit phone and email")
        rule.waitText("Your phone number is also how WhatsApp messages from the club reach you.")
        rule.type("Name", "Samuel Lee")
        rule.type("Email", "samuel@club.example")
        // A partial number keeps Save disabled, and the full number typed next enables it, which
        // checks phone validation both ways.
        rule.type("Phone", "305 555 01")
        rule.waitFor(hasText("Save") and isNotEnabled())
        rule.type("Phone", "(305) 555-0199")
        rule.waitFor(hasText("Save") and isEnabled())
        rule.tap("Save")
        rule.waitPopped()
        rule.waitText("Samuel")
        rule.waitText("(305) 555-0199")
        rule.waitText("samuel@club.example")
        // The stored display name must match the full name typed, not only the shortened form
        // shown on the card.
        assertEquals("Samuel Lee", profile()["displayName"].str)
        // The balance row opens the member's own family page.
        rule.tap("Credit")
        rule.waitText("Club member family")
    }

    @Test fun notificationsPrivacySharingAndLinks() {
        openAccount(MEMBER, MEMBER_PW)
        // Below the fold since the card shows the email: scroll it into view, or the tap does nothing.
        rule.waitText("Subscribe to club Racemail campus").performScrollTo()
        rule.tap("Subscribe to club Racemail campus")
        // Polls the stored profile for up to 10 seconds, because the flag is saved only after the
        // tap returns.
        rule.waitUntil(10_000) { !profile()["newsletterEmail"].bool }
        rule.tap("Privacy")
        rule.tap("Message me on WhatsApp")
        rule.waitText("Check WhatsApp for a message from the club.")
        rule.tap("Hide my contact details")
        rule.waitUntil(10_000) { profile()["hideContact"].bool }
        rule.back()
        rule.tap("Refer someone", substring = true)
        // The share goes through a chooser, so the shared text sits in the chooser's EXTRA_INTENT,
        // not on the chooser itself.
        val share = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Hi | seabreeze.example", sent.getStringExtra(Intent.EXTRA_TEXT))
        rule.tap("Club Website")
        // Each link is checked by the data Uri of the next activity started after its tap.
        assertEquals(Uri.parse("https://seabreeze.example"), shadowOf(rule.activity).nextStartedActivity.data)
        rule.tap("Need help?")
        assertEquals(Uri.parse("mailto:help@seabreeze.example"), shadowOf(rule.activity).nextStartedActivity.data)
    }

    @Test fun anAdminReachesTheBlackoutsFromAccount() {
        openAccount(ADMIN, ADMIN_PW)
        rule.tap("School calendar + blackouts")
        rule.waitText("Clubhouse floor refinishing")
        // Besides the list content, the top of the Nav stack must be the Blackouts screen.
        assertEquals("Blackouts", Nav.stack.last().title)
    }

    @Test fun aMemberSendsKeysForSelfAndFamily() {
        openAccount(MEMBER, MEMBER_PW)
        rule.tap("Send me a phone key")
        rule.waitText("Invitation sent. Check your email for a message from ProdataKey.")
        rule.waitText("You")
        rule.tap("Add a key for my spouse or family")
        rule.type("First name", "Mia")
        rule.type("Their email", "mia@club.example")
        rule.tap("Send their key")
        rule.waitText("Invitation sent to mia@club.example.")
        rule.waitText("Mia")
        val keys = runBlocking { Api.call("GET", "api/door-keys") }["keys"].list
        // Both keys, the member's own and the family one, must be stored with status invited.
        assertEquals(listOf("invited", "invited"), keys.map { it["status"].str })
    }

    @Test fun anAdultResendsRetriesAndTurnsOffKeys() {
        openAccount(ADMIN, ADMIN_PW)
        rule.tap("Add a key for my spouse or family")
        rule.waitText("Ben")
        rule.waitText("Ruiz")
        rule.tap("Resend")
        rule.waitText("Invitation sent again.")
        rule.tap("Try again")
        rule.waitText("The door system couldn't send that key right now. Try again in a few minutes.")
        // Lucia's is the only key that can be turned off besides Ana's and Ben's: the third one.
        rule.waitText("Lucia Ruiz")
        rule.onAllNodes(hasText("Turn off"))[2].let { rule.tap("Turn off") }
        rule.waitText("It will stop opening the door straight away.")
        rule.confirm("Turn off")
        rule.waitText("Key turned off.")
    }

    /**
     * A GPS fix with 10 m accuracy, stamped with the current time.
     */
    private fun at(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
    }

    /** Answers the location prompt, granting [granted] alone (none when null). */
    private fun answerPrompt(granted: String? = null) {
        // Grant results line up index by index with the requested permissions. Only the one equal
        // to granted is granted, so null denies them all. It runs on the UI thread because the
        // callback drives the activity.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) {
                    if (asked.requestedPermissions[it] == granted) PackageManager.PERMISSION_GRANTED
                    else PackageManager.PERMISSION_DENIED
                })
        }
    }

    /** Taps "Open the door" and feeds the phone's location until [expected] shows. */
    @OptIn(ExperimentalTestApi::class)
    private fun openDoorAt(location: Location, expected: String, afterTap: () -> Unit = {}) {
        // The location is simulated once before the tap and again on every poll, so a fix is
        // current whenever the screen asks for one. Polling stops when the expected text appears,
        // and fails after 20 seconds. afterTap runs between the tap and the polling, where a
        // permission prompt is answered.
        val lm = shadowOf(rule.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        rule.runOnUiThread { lm.simulateLocation(location) }
        rule.tap("Open the door")
        afterTap()
        rule.waitUntil(20_000) {
            rule.runOnUiThread { lm.simulateLocation(location) }
            rule.onAllNodes(hasText(expected)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun theDoorOpensNearTheClubhouseOnly() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openAccount(MEMBER, MEMBER_PW)
        // The first fix opens the door. The second lies 0.0382 degrees further north, about 4 km,
        // and is refused.
        openDoorAt(at(25.7618, -80.1917), "Door opened: Main")
        openDoorAt(at(25.80, -80.19), "You need to be at the clubhouse to open the door.")
    }

    @Test fun approximateLocationAloneOpensTheDoor() {
        // Fine location is denied and coarse is granted, so only approximate location is
        // available.
        shadowOf(rule.activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        openAccount(MEMBER, MEMBER_PW)
        // GPS stays on but needs the fine grant, so the fix comes from the network.
        shadowOf(rule.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val network = at(25.7618, -80.1917).apply { provider = LocationManager.NETWORK_PROVIDER }
        // The prompt is answered with the coarse permission alone.
        openDoorAt(network, "Door opened: Main") { answerPrompt(Manifest.permission.ACCESS_COARSE_LOCATION) }
    }

    @Test fun withoutLocationPermissionTheDoorStaysShut() {
        shadowOf(rule.activity.application).denyPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openAccount(MEMBER, MEMBER_PW)
        rule.tap("Open the door")
        // With no argument, every requested permission is denied.
        answerPrompt()
        rule.waitText("Turn it on in Settings so the club can tell you're at the door.", substring = true)
    }

    @Test fun deletionIsRequestedAfterConfirming() {
        openAccount(MEMBER, MEMBER_PW)
        rule.waitText("Delete my account").performScrollTo()
        rule.tap("Delete my account")
        rule.waitText("Delete your account?")
        rule.confirm("Request deletion")
        rule.waitText("Request sent to the board.")
        // Requesting deletion leaves the member signed in.
        assertTrue(Session.member != null)
    }
}
