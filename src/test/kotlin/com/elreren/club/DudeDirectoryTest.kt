/*
 * Checks the concierge chat and the member directory through the UI, reading the server's saved
 * conversation back over Api. ask replaces the text of the first text field it finds and taps the
 * Send icon, so it depends on the chat's input being that field. The directory tests type into the
 * search box and watch rows appear and go, then open a family to check its adults, kids and
 * contact links.
 */
package com.elreren.club

import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Dude, the directory and a family's page. */
@RunWith(RobolectricTestRunner::class)
class DudeDirectoryTest {
    private val app = appRule()
    @get:Rule val chain = app.first
    private val rule = app.second

    private fun ask(text: String) {
        rule.waitFor(hasSetTextAction()).performTextReplacement(text)
        rule.waitFor(hasContentDescription("Send")).performClick()
        rule.waitForIdle()
    }

    @Test fun theDudeGreetsAnswersAndIgnoresABlankQuestion() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("The Dude")
        rule.waitText("Hi Sam! Ask me what's on the calendar, check a date, or book the club.")
        // A question of spaces only is sent here, and the saved log below holds a single user
        // message, which shows the blank one never went out.
        ask("   ")
        ask("What's coming up?")
        rule.waitText("What's coming up?")
        // The reply's **bold** title shows without its asterisks.
        rule.waitText("Coming up: Opening regatta on", substring = true)
        val saved = kotlinx.coroutines.runBlocking { Api.call("GET", "api/concierge") }["messages"].list
        // Exactly two entries, user then assistant, mean neither the greeting nor the blank
        // question was stored.
        assertEquals(listOf("user", "assistant"), saved.map { it["role"].str })
        assertTrue(saved[1]["text"].str.startsWith("Coming up: **Opening regatta** on"))
    }

    /**
     * The admin already has a saved reply, so the chat loads it and no greeting appears.
     */
    @Test fun theSavedConversationLoads() {
        rule.signIn(ADMIN, ADMIN_PW)
        rule.tap("The Dude")
        rule.waitText("Coming up:", substring = true)
        rule.waitGone("Hi Ana!", substring = true)
    }

    @Test fun familiesAreSearchedByTitleOrAdultName() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Directory")
        rule.waitText("The Parks")
        rule.type("Search families or people", "ben")
        rule.waitText("Ana Ruiz & Ben Ruiz")
        rule.waitGone("The Parks")
        rule.type("Search families or people", "parks")
        rule.waitText("The Parks")
        // A search with no hit shows the empty message. The next search matches an adult's first
        // name and brings that family back.
        rule.type("Search families or people", "nobody")
        rule.waitText("No matches.")
        rule.type("Search families or people", "dana")
        rule.tap("The Parks")
        rule.waitText("Members since 2021")
        rule.waitText("Dana Park")
        rule.waitText("Contact details hidden")
    }

    @Test fun aFamilyPageShowsAdultsWithTheirLinksAndTheKids() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Directory")
        rule.tap("Ana Ruiz & Ben Ruiz")
        rule.waitText("Kids")
        rule.waitText("Lucia")
        rule.waitText("Mateo")
        rule.waitText("Members since 2015")
        rule.waitText("Ben Ruiz")
        // Tapping the number starts an activity whose data is a tel URI of digits only.
        // Robolectric's shadow records it as the next started activity instead of opening a
        // dialer.
        rule.tap("(305) 555-0101")
        assertEquals(Uri.parse("tel:3055550101"), shadowOf(rule.activity).nextStartedActivity.data)
        rule.tap("ana@club.example")
        assertEquals(Uri.parse("mailto:ana@club.example"), shadowOf(rule.activity).nextStartedActivity.data)
    }
}
