/*
 * Drives the calendar screens against the club server that appRule starts as a new process for
 * each test. Each test signs in as the admin or the member, taps and types through the shared UI
 * helpers, then asks the server for the event over Api to check what the screens sent. eventIdOf
 * and event go through the same Api client as the app, so they run under whichever member signed
 * in last.
 */
package com.elreren.club

import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The events list, detail and RSVP, contact the host, create and cancel events. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app = appRule()
    /**
     * The chain runs FreshApp outermost, then the compose rule that launches MainActivity, then
     * Settled, so the server is up before the activity starts and HTTP calls have settled before
     * it closes.
     */
    @get:Rule val chain = app.first
    private val rule = app.second

    /** The server's view of an event, as the signed-in member. */
    private fun event(id: Int) = runBlocking { Api.call("GET", "api/events/$id") }

    /**
     * Asks for the events from one day back to 180 days ahead, in Unix seconds. With now at
     * 1,700,000,000 the range is 1,699,913,600 to 1,715,552,000. first throws when no event in
     * that range has the title.
     */
    private fun eventIdOf(title: String) = runBlocking {
        val now = System.currentTimeMillis() / 1000
        Api.call("GET", "api/events", mapOf("from" to "${now - 86400}", "to" to "${now + 180 * 86400}"))
    }["events"].list.first { it["title"].str == title }["id"].int!!

    /**
     * The day heading is found by formatting the potluck's start with the app's own Fmt.date, so
     * the check holds whatever today's date is.
     */
    @Test fun upcomingEventsAreGroupedByDayWithRsvpAndGoingCount() {
        rule.signIn(ADMIN, ADMIN_PW)
        val potluck = event(eventIdOf("Sunset potluck"))["event"]
        rule.waitText(Fmt.date(potluck["startsAt"].long!!))
        // Both matchers must hold on one merged node, so the title and its RSVP label sit in the
        // same row.
        rule.waitFor(hasText("Sunset potluck") and hasText("Going"))
        rule.waitText("Host: Sam Lee · 1 going")
        rule.waitText("Host: Ana Ruiz · 1 going")
    }

    @Test fun anInviteeAnswersGoingAndSeesTheGuestList() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Board meeting")
        rule.waitText("Guests · 2")
        rule.waitText("Dana Park")
        rule.tap("Going")
        // The Going button turning disabled is how the screen shows the answer was taken; myRsvp
        // then confirms the server stored it.
        rule.waitFor(hasText("Going") and isNotEnabled())
        assertEquals("going", event(eventIdOf("Board meeting"))["myRsvp"].str)
        rule.back()
        // Back on the list, the row's count includes the new answer.
        rule.waitText("Host: Ana Ruiz · 2 going")
    }

    @Test fun contactingTheHostClearsTheField() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Board meeting")
        rule.tap("Contact host")
        rule.type("Message", "I'll bring the minutes.")
        rule.tap("Send")
        // The typed text leaving the screen is the sign that Send finished and cleared the field.
        rule.waitGone("I'll bring the minutes.")
        val log = runBlocking {
            // runBlocking finishes the admin sign-in before the message log is asked for, so the
            // log call goes out under the admin's session.
            Session.signIn(ADMIN, ADMIN_PW)
            Api.call("GET", "api/admin/messages", mapOf("limit" to "100"))
        }["messages"].list
        assertTrue(log.any { it["body"].str.contains("I'll bring the minutes.") })
    }

    @Test fun aNewEventIsRefusedOnABlackoutAndCreatedWithItsGuests() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.waitText("Board meeting")
        // New event is an icon with only a content description, so it is found by that.
        rule.waitFor(hasContentDescription("New event")).performClick()
        rule.type("Event title", "Knot-tying class")
        rule.tap("2 hours")
        rule.type("Joining info", "Meet at dock B")
        rule.type("Max guests", "12")
        val weekAhead = Calendar.getInstance().apply { add(Calendar.DATE, 7) }.timeInMillis / 1000
        // The date button first shows a week ahead, so it is found by that day's formatted text.
        // Fourteen days ahead is the day the server refuses, naming the blackout.
        rule.pickDate(Fmt.date(weekAhead), 14)
        rule.tap("Create event")
        rule.waitText("Clubhouse floor refinishing", substring = true)
        val inTwoWeeks = Calendar.getInstance().apply { add(Calendar.DATE, 14) }.timeInMillis / 1000
        // The button now shows the refused day, and moving it to fifteen days ahead is meant to
        // clear the blackout.
        rule.pickDate(Fmt.date(inTwoWeeks), 15)
        rule.tap("Junior sailing")
        // The member boxes are the last switches, one for each member in the server's order.
        val names = runBlocking { Api.call("GET", "api/members") }["members"].list.map { it["name"].str }
        rule.waitText("Dana Park")
        val boxes = rule.onAllNodes(isToggleable())
        // Worked example: with 9 switches on screen and 4 members where the wanted one is third,
        // the index is 9 - 4 + 2 = 7, the third of the last four switches.
        boxes[boxes.fetchSemanticsNodes().size - names.size + names.indexOf("Dana Park")].performClick()
        rule.waitText("Invite · 3 selected")
        rule.tap("Create event")
        // With no depth given, this waits until Nav.stack is empty, meaning the form has closed
        // back to the calendar.
        rule.waitPopped()
        rule.waitText("Knot-tying class")
        val created = event(eventIdOf("Knot-tying class"))
        val e = created["event"]
        // The 2 hours choice puts the end 7200 seconds after the start.
        assertEquals(7200L, e["endsAt"].long!! - e["startsAt"].long!!)
        assertEquals(12, e["maxGuests"].int)
        assertEquals("Meet at dock B", e["joining"].str)
        // The group brought Sam (the host) and Ben; Dana was ticked by hand.
        assertEquals(setOf("Ben Ruiz", "Dana Park"), created["invitees"].list.map { it["name"].str }.toSet())
    }

    @Test fun anAdminHostsAnAllDayClubEventWithMaidServiceForOneFamily() {
        rule.signIn(ADMIN, ADMIN_PW)
        rule.waitText("Board meeting")
        rule.waitFor(hasContentDescription("New event")).performClick()
        rule.type("Event title", "Dock party")
        rule.tap("All day")
        rule.tap("Request maid service the next morning")
        rule.type("Adults (est.)", "30")
        rule.type("Children (est.)", "12")
        rule.tap("Host as the club", substring = true)
        rule.tap("Lee")
        rule.waitText("Invite families (1)")
        rule.tap("Create event")
        rule.waitPopped()
        rule.waitText("Dock party")
        val created = event(eventIdOf("Dock party"))
        val e = created["event"]
        // The new event's date starts a week ahead, and All day should pin it to local midnight.
        // Milliseconds are not zeroed, but the division by 1000 drops them.
        val midnight = Calendar.getInstance().apply {
            add(Calendar.DATE, 7); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        }.timeInMillis / 1000
        assertEquals(midnight, e["startsAt"].long)
        // 86399 is one second short of a day, so the event ends at 23:59:59 of that day.
        assertEquals(midnight + 86399, e["endsAt"].long)
        assertTrue(e["allDay"].bool && e["hostedByClub"].bool && e["maidService"].bool)
        assertEquals(30, e["estimatedAdults"].int)
        assertEquals(12, e["estimatedChildren"].int)
        // The Lee family's one adult; a club event without invitees would go to every member.
        assertEquals(listOf("Sam Lee"), created["invitees"].list.map { it["name"].str })
    }

    @Test fun theHostCancelsAnEventAfterConfirming() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Sunset potluck")
        rule.tap("Cancel event")
        rule.waitText("Guests are told it's cancelled.")
        // The warning must show first. confirm taps the dialog's Cancel event button, not the
        // screen's button with the same text.
        rule.confirm("Cancel event")
        rule.back()
        rule.waitText("Board meeting")
        // The cancelled event leaves the list while the meeting still shows.
        rule.waitGone("Sunset potluck")
    }
}
