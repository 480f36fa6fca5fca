package com.elreren.club

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.IdlingResource
import okhttp3.OkHttpClient
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import android.os.Looper
import org.robolectric.Shadows.shadowOf

typealias AppTestRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Clears the app's singletons and starts the club server before MainActivity is launched. */
class FreshApp : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            Session.member = null
            Session.restoring = true
            Nav.clear()
            Nav.account = null
            MainActivity.startTab = null
            MainActivity.startAdmin = null
            ClubServer.start()
            try { base.evaluate() } finally {
                ClubServer.stop()
                // Compose runs its snapshot updates on one UI dispatcher for the whole JVM. A dispatch
                // still queued on the main looper when Robolectric clears it after the test is lost,
                // and that dispatcher then never runs again: every later screen stays busy. So the
                // calls still in flight end, and what they queued runs before the looper is cleared.
                val until = System.currentTimeMillis() + 10_000
                while (apiHttp.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < until) Thread.sleep(20)
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}

/** Api's HTTP client, so that idleness includes the calls in flight. */
private val apiHttp by lazy { Api::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null) as OkHttpClient }

/** Makes the rule's idleness wait for the app's HTTP calls, and lets each test end with none in flight. */
class Settled(private val compose: ComposeTestRule) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val calls = object : IdlingResource {
                override val isIdleNow get() = apiHttp.dispatcher.runningCallsCount() == 0
            }
            compose.registerIdlingResource(calls)
            try {
                base.evaluate()
            } finally {
                // End on the sign-in screen, so that no screen of this test lives on into the next.
                Session.member = null
                Nav.clear()
                compose.waitForIdle()
                compose.unregisterIdlingResource(calls)
            }
        }
    }
}

/** The club server around MainActivity under Compose's test rule: `@get:Rule val chain = app.first`. */
fun appRule(): Pair<RuleChain, AppTestRule> {
    val compose = createAndroidComposeRule<MainActivity>()
    return RuleChain.outerRule(FreshApp()).around(compose).around(Settled(compose)) to compose
}

const val ADMIN = "ana@club.example"
const val ADMIN_PW = "admin-pass-123"
const val MEMBER = "sam@club.example"
const val MEMBER_PW = "member-pass-123"

/** Waits (up to 15 s) until a node matching [m] exists, scrolling lazy lists to it, then returns the first. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitFor(m: SemanticsMatcher): SemanticsNodeInteraction {
    try {
        // First wait in place: scrolling disposes lazy items, and with them their state.
        val found = runCatching { waitUntil(5_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() } }.isSuccess
        if (!found) waitUntil(10_000) {
            onAllNodes(m).fetchSemanticsNodes().isNotEmpty() || run {
                // Lazy lists compose only what is on screen: ask each scrollable list for the node.
                val lists = onAllNodes(hasScrollToNodeAction())
                for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(m) }
                false
            }
        }
    } catch (e: ComposeTimeoutException) {
        println("No node ${m.description} on the screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }
    return onAllNodes(m)[0]
}

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitGone(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

/** Taps the first node showing [text], a clickable one where there is one. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitText(text, substring)
    val clickable = onAllNodes(hasText(text, substring) and hasClickAction())
    val node = if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0] else onAllNodes(hasText(text, substring))[0]
    node.performClick()
    waitForIdle()
}

/** Taps the button showing [text] in the open dialog. */
fun ComposeTestRule.confirm(text: String) {
    waitFor(hasText(text) and hasAnyAncestor(isDialog()))
    onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))[0].performClick()
    waitForIdle()
}

/** Waits until the pushed screens above [depth] have closed. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitPopped(depth: Int = 0) = waitUntil(10_000) { Nav.stack.size == depth }

/** Presses Android's back. */
fun AppTestRule.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Replaces the text of the field labelled [label]. */
fun ComposeTestRule.type(label: String, value: String) {
    waitFor(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    waitForIdle()
}

fun ComposeTestRule.signIn(email: String, password: String) {
    type("Email", email)
    type("Password", password)
    tap("Sign in")
    waitText("Calendar")
}

/** Picks the day [daysAhead] from today in the date picker that tapping [shown] opens. */
fun AppTestRule.pickDate(shown: String, daysAhead: Int) {
    tap(shown)
    val day = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DATE, daysAhead) }
    runOnUiThread {
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH))
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    }
    waitForIdle()
}

/** Signs in and opens the admin home from Account. */
fun AppTestRule.openAdminHome() {
    signIn(ADMIN, ADMIN_PW)
    tap("Account")
    tap("Club admin")
    waitText("Active members")
}

/** The server's answer to a GET as the signed-in member. */
fun get(path: String, query: Map<String, String> = emptyMap()) = kotlinx.coroutines.runBlocking { Api.call("GET", path, query) }
