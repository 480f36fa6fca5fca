/*
 * Covers the sign-in form's enabling rules and error message, a restart that restores the saved
 * token, tab and back navigation, and sign out. UI steps are checked against the shared Session,
 * Api and Nav state.
 */
package com.elreren.club

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign in, stay signed in, tabs, sign out (deep links: DeepLinkTest). */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = appRule()
    @get:Rule val chain = app.first
    private val rule = app.second

    @Test fun signInNeedsBothFieldsAndTheRightPassword() {
        rule.type("Email", MEMBER)
        // The button stays disabled with only the email filled, or with only the password.
        rule.waitText("Sign in").assertIsNotEnabled()
        rule.type("Email", "")
        rule.type("Password", MEMBER_PW)
        rule.waitText("Sign in").assertIsNotEnabled()
        rule.type("Email", MEMBER)
        rule.type("Password", "wrong-password")
        // Both fields filled is enough to enable the button, even with a wrong password, so the
        // server's rejection is what shows the error.
        rule.waitText("Sign in").assertIsEnabled()
        rule.tap("Sign in")
        rule.waitText("That email and password don't match.")
        rule.type("Password", MEMBER_PW)
        rule.tap("Sign in")
        rule.waitText("Opening regatta")
        assertEquals("Sam Lee", Session.member["displayName"].str)
    }

    @Test fun savedTokenSignsInAgainAndAnUnknownTokenSignsOut() {
        rule.signIn(MEMBER, MEMBER_PW)
        // A second start: the token kept in the preferences is checked with api/me.
        Session.member = null
        Session.restoring = true
        rule.activityRule.scenario.recreate()
        rule.waitText("Board meeting")
        assertEquals(3, Session.memberId)
        // A new server knows no token: the next call answers 401, which signs out and empties the stack.
        rule.tap("Board meeting")
        rule.tap("Contact host")
        // The new server starts after the contact form is open, so only the send at 202 meets the
        // unknown token.
        ClubServer.start()
        rule.type("Message", "Running late")
        rule.tap("Send")
        rule.waitText("Members sign in")
        assertTrue(Nav.stack.isEmpty())
    }

    @Test fun tabsSwitchAndBackPopsAPushedScreen() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Service")
        rule.tap("Lost & found")
        rule.tap("Blue rain jacket")
        rule.waitText("This is mine")
        rule.waitFor(hasContentDescription("Back"))
        // The pushed detail screen keeps "Lost & found" as its title on the top of the stack.
        assertEquals("Lost & found", Nav.stack.last().title)
        rule.back()
        rule.waitGone("This is mine")
        // Back on the Service tab, which opens on its requests.
        rule.waitText("Leaking sink in galley")
        // Switching tabs here shows tab taps still work after a back press.
        rule.tap("The Dude")
        rule.waitText("Hi Sam!", substring = true)
    }

    @Test fun signOutAsksFirst() {
        rule.signIn(MEMBER, MEMBER_PW)
        rule.tap("Account")
        rule.tap("Sign out")
        // This confirmation text proves sign out asked before acting.
        rule.waitText("You'll need your email and password to sign back in.")
        rule.confirm("Sign out")
        rule.waitText("Members sign in")
        assertNull(Session.member)
        // Both the member and the stored token are cleared, so a restart would not sign in again.
        assertNull(Api.getToken())
    }
}
