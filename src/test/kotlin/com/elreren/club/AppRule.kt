package com.elreren.club

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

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
            try { base.evaluate() } finally { ClubServer.stop() }
        }
    }
}

/** The club server around MainActivity under Compose's test rule: `@get:Rule val chain = app.first`. */
fun appRule(): Pair<RuleChain, AppTestRule> {
    val compose = createAndroidComposeRule<MainActivity>()
    return RuleChain.outerRule(FreshApp()).around(compose) to compose
}

const val ADMIN = "ana@club.example"
const val ADMIN_PW = "admin-pass-123"
const val MEMBER = "sam@club.example"
const val MEMBER_PW = "member-pass-123"

/** Waits (up to 10 s) until a node matching [m] exists, then returns the first. */
@OptIn(ExperimentalTestApi::class)
fun AppTestRule.waitFor(m: SemanticsMatcher): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(m, useUnmergedTree = true)[0]
}

fun AppTestRule.waitText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

@OptIn(ExperimentalTestApi::class)
fun AppTestRule.waitGone(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/** Taps the first node showing [text]. */
fun AppTestRule.tap(text: String, substring: Boolean = false) {
    waitText(text, substring)
    onAllNodes(hasText(text, substring))[0].performScrollTo().performClick()
    waitForIdle()
}

/** Replaces the text of the field labelled [label]. */
fun AppTestRule.type(label: String, value: String) {
    waitText(label)
    onAllNodes(hasText(label) and hasSetTextAction())[0].performScrollTo().performTextReplacement(value)
    waitForIdle()
}

fun AppTestRule.signIn(email: String, password: String) {
    type("Email", email)
    type("Password", password)
    tap("Sign in")
    waitText("Calendar")
}
