/*
 * Drives the Service tab under Robolectric and then checks the club server directly with Api.call
 * to confirm that each UI action was stored. The four tests cover a new service request, lost &
 * found posts with and without a photo, a claim with a message to the poster, and the poster's
 * returned, reopen and delete actions. The UI steps and the server reads share one session, and
 * the member signs in through the UI at the start of each test. sentBodies signs in as ADMIN, so
 * it is called only after a test's UI steps are finished.
 */
package com.elreren.club

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Service requests, lost & found posts with photos, and a post's detail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceTest {
    private val app = appRule()
    @get:Rule val chain = app.first
    private val rule = app.second

    /**
     * Index i counts text inputs in tree order, so 0 is the first input on the current screen. The
     * wait ensures that at least one input exists before indexing.
     */
    private fun field(i: Int, text: String) {
        rule.waitFor(hasSetTextAction())
        rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)
    }

    /**
     * This is a blocking read of the lost & found list under the current token. The tests read its
     * title, kind, status and photoKey fields.
     */
    private fun items() = runBlocking { Api.call("GET", "api/lost-found") }["items"].list

    /** The admin's view of the message log. */
    private fun sentBodies(): List<String> = runBlocking {
        // The admin account is needed to read the message log, and this call changes the session,
        // so it must come last.
        Session.signIn(ADMIN, ADMIN_PW)
        // The bodies the test looks for must be among the up to 100 messages returned.
        Api.call("GET", "api/admin/messages", mapOf("limit" to "100"))
    }["messages"].list.map { it["body"].str }

    @Test fun requestsListWithStatusAndANewRequest() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Service")
        rule.waitText("Leaking sink in galley")
        rule.waitText("open")
        rule.waitFor(hasContentDescription("New")).performClick()
        // The subject is required: the button waits for it.
        rule.waitFor(hasText("Send to the board")).assertIsNotEnabled()
        // Field 0 is the required subject and field 1 is the body.
        field(0, "Mast light flickers")
        field(1, "On the club launch.")
        // Tapping the Equipment and Urgent labels sets the category and priority, which the server
        // stores as "equipment" and "urgent".
        rule.tap("Equipment")
        rule.tap("Urgent")
        rule.tap("Send to the board")
        rule.waitPopped()
        rule.waitText("Mast light flickers")
        // first throws if the new request never reached the server.
        val mine = runBlocking { Api.call("GET", "api/service-requests") }["requests"].list.first { it["title"].str == "Mast light flickers" }
        assertEquals(listOf("open", "equipment", "urgent", "On the club launch."),
            listOf(mine["status"].str, mine["category"].str, mine["priority"].str, mine["body"].str))
    }

    @Test fun postsAreListedAndPostedWithOrWithoutAPhoto() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Service")
        rule.tap("Lost & found")
        rule.waitText("Blue rain jacket")
        rule.waitFor(hasContentDescription("New")).performClick()
        field(0, "Red cap")
        rule.tap("Post item")
        rule.waitPopped()
        // Back on the Service tab, which opens on its requests.
        rule.tap("Lost & found")
        rule.waitText("Red cap")

        // A 2000×1000 picture, served by the picker's content URI, is scaled to 1600×800 and uploaded.
        val picked = Uri.parse("content://media/picker/0/photo/1")
        // The JPEG bytes at quality 90 stand in for the picked file. Scaling by 0.8 gives
        // 2000→1600 and 1000→800.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Each read of the picked URI gets a fresh stream over the same bytes.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(jpeg) }
        rule.waitFor(hasContentDescription("New")).performClick()
        rule.tap("I found something")
        field(0, "Sunglasses case")
        rule.tap("Add a photo")
        val shadow = shadowOf(rule.activity)
        // "Add a photo" starts the picker for a result, and this takes that pending request.
        val request = shadow.nextStartedActivityForResult
        // The picker's answer is sent back as RESULT_OK with the URI as data, on the UI thread
        // where activity results arrive.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        // "Change photo" appearing shows the picture was loaded and attached.
        rule.waitText("Change photo")
        rule.tap("Post item")
        rule.waitPopped()
        rule.tap("Lost & found")
        rule.waitText("Sunglasses case")
        val posted = items().first { it["title"].str == "Sunglasses case" }
        assertEquals("found", posted["kind"].str)
        // The stored photo is fetched by its key with the current bearer token, so the check is on
        // what the server kept, not what was sent.
        val bytes = URL("${ClubServer.base}/api/avatars/${posted["photoKey"].str}").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer ${Api.getToken()}") }.getInputStream().readBytes()
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1600 to 800, photo.width to photo.height)
        assertTrue(items().first { it["title"].str == "Red cap" }["photoKey"].isNull)
    }

    @Test fun anotherMembersPostIsClaimedAndItsPosterContacted() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Service")
        rule.tap("Lost & found")
        rule.tap("Blue rain jacket")
        // The note is typed before "This is mine" is tapped, and the message is typed afterwards,
        // so both texts should reach the log.
        rule.type("Add a note (optional)", "Mine, it has a torn pocket")
        rule.tap("This is mine")
        rule.type("Message", "I can pick it up tonight")
        rule.tap("Send through the club")
        rule.waitText("Sent.")
        val bodies = sentBodies()
        assertTrue(bodies.any { "Mine, it has a torn pocket" in it })
        assertTrue(bodies.any { "I can pick it up tonight" in it })
    }

    @Test fun thePosterMarksReturnedReopensAndDeletes() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Service")
        rule.tap("Lost & found")
        rule.tap("Black wallet")
        rule.tap("Mark returned")
        rule.waitPopped()
        rule.tap("Lost & found")
        rule.waitText("Returned")
        rule.tap("Black wallet")
        rule.tap("Reopen")
        rule.waitPopped()
        rule.tap("Lost & found")
        assertEquals("open", items().first { it["title"].str == "Black wallet" }["status"].str)
        rule.tap("Black wallet")
        rule.tap("Delete")
        // Delete asks for confirmation first, and this text belongs to that prompt.
        rule.waitText("It's removed for everyone.")
        rule.confirm("Delete")
        rule.waitPopped()
        rule.tap("Lost & found")
        // Waiting for another item first ensures the list has loaded, so Black wallet's absence is
        // real.
        rule.waitText("Blue rain jacket")
        rule.waitGone("Black wallet")
        assertTrue(items().none { it["title"].str == "Black wallet" })
    }
}
