/*
 * Launches MainActivity with a view intent carrying a deep link, after a sign-in through Session,
 * then checks which tab or admin pane opens. Session.member is set back to null before launch, so
 * the activity has to restore the member from what that sign-in left behind. The compose rule is
 * an empty one because each test launches its own ActivityScenario, which close shuts after the
 * test.
 */
package com.elreren.club

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity started by a deep link, signed in with a saved token. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    val rule = createEmptyComposeRule()
    /**
     * This is the same ordering appRule builds, but around an empty compose rule, since the
     * activity needs a custom intent.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule).around(Settled(rule))
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun start(email: String, pw: String, link: String) {
        Api.init(ApplicationProvider.getApplicationContext<Context>())
        runBlocking { Session.signIn(email, pw) }
        Session.member = null
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch(intent)
    }

    private fun waitText(text: String) = rule.waitText(text)

    @Test fun tabLinkOpensThatTab() {
        start(MEMBER, MEMBER_PW, "memberapp://club/service")
        waitText("Leaking sink in galley")
    }

    /**
     * Resolves the link through the package manager alone, launching nothing, so only the
     * manifest's intent filter is under test.
     */
    @Test fun aMemberappLinkResolvesToTheApp() {
        val pm = ApplicationProvider.getApplicationContext<Context>().packageManager
        val info = pm.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("memberapp://club/service")),
            PackageManager.MATCH_DEFAULT_ONLY)
        assertEquals(MainActivity::class.java.name, info?.activityInfo?.name)
    }

    @Test fun adminLinkOpensThePaneForAnAdmin() {
        start(ADMIN, ADMIN_PW, "clubapp://pulse/admin/visibility")
        waitText("Reachability")
        // The admin lands on the pane on top of the stack, and startAdmin is emptied once it has
        // been used.
        assertEquals("Visibility", Nav.stack.last().title)
        assertNull(MainActivity.startAdmin)
    }

    /**
     * A member on an admin link stays on Account with nothing pushed, yet startAdmin is still
     * emptied.
     */
    @Test fun adminLinkOnlyClearsItselfForAMember() {
        start(MEMBER, MEMBER_PW, "clubapp://pulse/admin/visibility")
        waitText("Sign out")
        assertTrue(Nav.stack.isEmpty())
        assertNull(MainActivity.startAdmin)
    }
}
