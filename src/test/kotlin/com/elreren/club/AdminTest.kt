/*
 * Exercises the admin panes under Robolectric, starting most tests at the admin home through
 * openAdminHome. Lists are filtered, edited and deleted through the screens, and each change is
 * then read back from the matching admin endpoint with get. Lists, forms and sends are driven only
 * through taps, typing and confirm dialogs, as an admin would use them. The expected counts and
 * names are the ones the screens show for the data the app starts with.
 */
package com.elreren.club

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Admin home, requests, blackouts, notices, messages, operations, visibility. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Same pairing as the other UI tests: the first element is the JUnit rule, and the second
     * drives the screens.
     */
    private val app = appRule()
    @get:Rule val chain = app.first
    private val rule = app.second

    /**
     * The stat checks only assert that 5 and 4 appear somewhere on the home, next to the Open
     * requests and Upcoming events labels.
     */
    @Test fun theAdminHomeShowsStatsAndOpensEachPane() {
        rule.openAdminHome()
        rule.waitText("5")
        rule.waitText("Open requests")
        rule.waitText("Upcoming events")
        rule.waitText("4")
        rule.tap("Visibility")
        rule.waitText("Reachability")
        rule.waitText("With whatsapp: 4")
        // The Visibility pane must be the top of the Nav stack, not just visible.
        assertEquals("Visibility", Nav.stack.last().title)
        rule.back()
        rule.tap("Members")
        rule.waitText("Add member")
    }

    /**
     * Waiting for Sign out first means the absence check runs on a loaded Account tab, not on an
     * empty one.
     */
    @Test fun aMemberHasNoAdminCard() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Account")
        rule.waitText("Sign out")
        assertTrue(rule.onAllNodes(hasText("Club admin")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun serviceRequestsAreFilteredSavedAndDeleted() {
        rule.openAdminHome()
        rule.tap("Service requests")
        rule.waitText("#1")
        rule.waitText("#2")
        // Each row shows what was reported and by whom.
        rule.waitText("Drips under the galley sink", substring = true)
        rule.waitText("From Sam Lee · (305) 555-0103", substring = true)
        // Typing into the Status filter narrows the list: closed hides #1 and shows #3, and active
        // brings the open requests back.
        rule.type("Status", "closed")
        rule.waitGone("#1")
        rule.waitText("#3")
        rule.waitText("Resolved by Ana Ruiz", substring = true)
        rule.type("Status", "active")
        rule.tap("Leaking sink in galley")
        rule.tap("Urgent")
        rule.type("Notes for the board", "Plumber booked")
        rule.tap("In progress")
        rule.tap("Save")
        rule.waitText("Saved.")
        // Fetched with status all, so the request is found whatever status it now has.
        val saved = get("api/admin/service-requests", mapOf("status" to "all"))["requests"].list.first { it["id"].int == 1 }
        assertEquals(listOf("in_progress", "urgent", "Plumber booked"),
            listOf(saved["status"].str, saved["priority"].str, saved["adminNotes"].str))
        rule.back()
        rule.waitText("In progress · Urgent")
        rule.tap("Dock light out")
        rule.tap("Delete request")
        rule.confirm("Delete")
        rule.waitPopped(2)
        rule.waitGone("#2")
        // The deleted id must be gone from the stored list across all statuses.
        assertTrue(get("api/admin/service-requests", mapOf("status" to "all"))["requests"].list.none { it["id"].int == 2 })
    }

    @Test fun blackoutsNeedANameAndAreAddedEditedAndDeleted() {
        rule.openAdminHome()
        rule.tap("Blackouts")
        rule.tap("Add blackout")
        // Saving an empty form must show the name error rather than store anything.
        rule.tap("Save")
        rule.waitText("The blackout needs a name.")
        rule.type("Title", "Regatta week")
        rule.pickDate(Fmt.date(System.currentTimeMillis() / 1000), 30)
        // The first toggleable in the form is taken as the yearly repeat, and the stored
        // repeatsYearly check below confirms it.
        rule.waitFor(isToggleable()).performClick()
        rule.tap("Save")
        rule.waitText("Regatta week")
        val added = get("api/admin/blackouts")["blackouts"].list.first { it["title"].str == "Regatta week" }
        assertTrue(added["repeatsYearly"].bool)
        rule.tap("Regatta week")
        rule.type("Title", "Regatta days")
        rule.tap("Save")
        rule.waitText("Regatta days")
        // The list is by date: Christmas Day's row comes first.
        rule.tap("Delete")
        rule.confirm("Delete")
        rule.waitGone("Christmas Day")
        // The deleted row must also be gone from the stored blackouts.
        assertFalse(get("api/admin/blackouts")["blackouts"].list.any { it["title"].str == "Christmas Day" })
    }

    @Test fun noticesAreSentWithProgressAndCancelled() {
        rule.openAdminHome()
        rule.tap("Notices")
        rule.waitText("4 of 4 sent", substring = true)
        rule.type("Subject", "Dock closed Monday")
        // A message under 10 characters is refused: the button stays off.
        rule.type("Message", "Closed.")
        // The longer message typed next enables the button, which checks both sides of the length
        // rule.
        rule.waitFor(hasText("Send to all members")).assertIsNotEnabled()
        rule.type("Message", "The dock is closed for repairs on Monday.")
        rule.tap("Send to all members")
        rule.confirm("Send")
        rule.waitText("Sending to 4 members, about 4 minutes.")
        rule.waitText("Dock closed Monday")
        rule.waitText("0 of 4 sent", substring = true)
        // The first Cancel belongs to the notice just sent, and the first stored notice must be
        // that one, now cancelled.
        rule.onAllNodes(hasText("Cancel"))[0].performClick()
        rule.waitText("Cancelled")
        assertEquals("cancelled", get("api/admin/notices")["notices"].list.first()["status"].str)
    }

    @Test fun messagesAreFilteredByStatus() {
        rule.openAdminHome()
        rule.tap("Messages")
        rule.waitText("Delivered")
        // Choosing the Failed filter shows the failure reason and hides delivered messages.
        rule.tap("Failed", substring = true)
        rule.waitText("invalid_number", substring = true)
        rule.waitGone("Delivered")
    }

    @Test fun operationsSendRunPreviewAndDigest() {
        rule.openAdminHome()
        rule.tap("Operations")
        rule.type("WhatsApp message", "Fog warning for the bay today.")
        // Each send here passes through a confirm dialog before its result text appears.
        rule.tap("Send")
        rule.confirm("Send")
        rule.waitText("Recipients: 4", substring = true)
        rule.tap("Run")
        rule.waitText("Expired sessions removed", substring = true)
        rule.type("E.g. The pool is closed Friday for resurfacing.", "Clubhouse opens at noon.")
        rule.tap("Preview audience")
        rule.waitText("Would go to 4 members:", substring = true)
        rule.tap("Send announcement")
        rule.confirm("Send")
        rule.waitText("Sent: 4", substring = true)
        rule.tap("Send the digest now")
        rule.waitText("Events listed", substring = true)
    }
}
