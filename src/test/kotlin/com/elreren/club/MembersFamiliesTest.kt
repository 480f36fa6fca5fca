/*
 * Covers the members and families admin as the admin user, filling in the forms through the UI and
 * checking the server's admin lists through get. member and family find one record, by display
 * name or by the title familyTitle builds, and throw when none matches. waitPopped gets the depth
 * of the screen a form returns to: 2 for a form over a list, 3 for the spouse form over a family's
 * page.
 */
package com.elreren.club

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The members and families admin. */
@RunWith(RobolectricTestRunner::class)
class MembersFamiliesTest {
    private val app = appRule()
    @get:Rule val chain = app.first
    private val rule = app.second

    private fun member(name: String) = get("api/admin/members")["members"].list.first { it["displayName"].str == name }
    private fun family(title: String) = get("api/admin/families")["families"].list.first { familyTitle(it) == title }

    @Test fun membersAreListedAddedAndRefused() {
        rule.openAdminHome()
        rule.tap("Members")
        rule.waitText("Last sign-in:", substring = true)
        rule.tap("Add member")
        rule.type("Full name", "Kim Shore")
        rule.type("Email", "kim@club.example")
        // Nine characters keep Add member disabled and ten enable it, matching the 10+ rule in the
        // field's label.
        rule.type("Temporary password (10+ characters)", "123456789")
        rule.waitFor(hasText("Add member") and isNotEnabled())
        rule.type("Temporary password (10+ characters)", "1234567890")
        rule.waitFor(hasText("Add member") and isEnabled())
        // The server refuses an email that another member already uses and shows its message, and
        // the form stays open so the email can be changed.
        rule.type("Email", "sam@club.example")
        rule.tap("Add member")
        rule.waitText("Another member already uses that email.")
        rule.type("Email", "kim@club.example")
        rule.tap("Add member")
        rule.waitPopped(2)
        rule.waitText("Kim Shore")
        assertEquals("member", member("Kim Shore")["role"].str)
    }

    @Test fun aMemberIsEditedWithOnlyTheChangesAndWelcomed() {
        rule.openAdminHome()
        rule.tap("Members")
        rule.tap("Sam Lee")
        rule.tap("Save changes")
        // Saving with no field changed is answered with a note and no save.
        rule.waitText("Nothing to save.")
        rule.type("Phone (as shown)", "(305) 555-0177")
        rule.tap("Save changes")
        rule.waitText("Saved.")
        assertEquals("(305) 555-0177", member("Sam Lee")["phone"].str)
        assertEquals("+13055550103", member("Sam Lee")["phoneE164"].str)
        rule.tap("Send WhatsApp welcome")
        rule.waitText("WhatsApp welcome sent.")
        rule.tap("Send email welcome")
        rule.waitText("Welcome email sent to sam@club.example.")
    }

    @Test fun familiesAreSearchedShownInactiveAndCreated() {
        rule.openAdminHome()
        rule.tap("Families")
        rule.waitText("The Parks")
        rule.type("Search families", "lee")
        rule.waitText("Sam Lee")
        rule.waitGone("The Parks")
        // Clearing the search brings back the full list, but the inactive family stays hidden
        // until the switch shows it.
        rule.waitFor(hasSetTextAction()).performTextReplacement("")
        rule.waitGone("Pat Gray")
        rule.tap("Show inactive families")
        rule.waitText("Pat Gray")
        rule.tap("New family")
        rule.tap("Chris Ode")
        // Picking the adult fills in the family name from the surname.
        rule.waitText("Ode")
        rule.tap("Create family")
        rule.waitPopped(2)
        rule.waitText("Chris Ode")
        assertEquals("Ode", family("Chris Ode")["familyName"].str)
        rule.tap("Ana Ruiz & Ben Ruiz")
        rule.tap("Swap roles")
        rule.waitText("Roles swapped.")
        // After the swap, the title lists the other adult first, and that adult is first in
        // adults.
        assertEquals("Ben Ruiz", family("Ben Ruiz & Ana Ruiz")["adults"][0]["displayName"].str)
    }

    @Test fun aFamilyIsEditedGivenASpouseAndManaged() {
        rule.openAdminHome()
        rule.tap("Families")
        rule.tap("Sam Lee")
        rule.type("Child 3", "Zoe")
        rule.tap("Save family")
        rule.waitText("Saved.")
        // Child 3 is an empty third slot, so the new name is added after the two children already
        // there.
        assertEquals(listOf("Mia", "Leo", "Zoe"), family("Sam Lee")["children"].list.map { it.str })

        rule.tap("Add a spouse")
        rule.type("Full name", "Kai Lee")
        rule.type("Email", "kai@club.example")
        rule.type("Temporary password (10+ characters)", "kai-pass-123")
        rule.tap("Add")
        rule.waitPopped(3)
        rule.waitText("Kai Lee")
        rule.tap("Remove spouse")
        rule.waitGone("Remove spouse")
        assertEquals(1, family("Sam Lee")["adults"].list.size)

        rule.tap("Deactivate family")
        rule.confirm("Deactivate")
        rule.waitText("Reactivate family")
        rule.tap("Reactivate family")
        rule.waitText("Deactivate family")
        rule.tap("Delete family")
        rule.confirm("Delete")
        rule.waitPopped(2)
        // The deleted family is checked by its numeric id, since its title no longer names a
        // record.
        assertTrue(get("api/admin/families")["families"].list.none { it["id"].int == 2 })
    }
}
