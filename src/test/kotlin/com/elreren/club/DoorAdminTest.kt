/*
 * Walks the door admin as the admin user: keys, people, cards and the status card. After each
 * change it reads the server's door lists through get to check that the change landed. person
 * returns one door person by exact name and throws when none matches. Forms end with
 * waitPopped(2), which waits for the stack to return to the admin home and the door admin, so each
 * form has closed before the next tap.
 */
package com.elreren.club

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The door admin's panes, a door person, the status card and the door-system controls. */
@RunWith(RobolectricTestRunner::class)
class DoorAdminTest {
    private val app = appRule()
    @get:Rule val chain = app.first
    private val rule = app.second

    private fun person(name: String) = get("api/admin/door/people")["people"].list.first { it["name"].str == name }

    private fun openDoorAdmin() {
        rule.openAdminHome()
        rule.tap("Door")
        // Active keys shows only once the door admin has opened on its keys pane.
        rule.waitText("Active keys")
    }

    @Test fun keysPeopleAndActivityPanes() {
        openDoorAdmin()
        rule.waitText("Lucia Ruiz")
        // This taps the first Turn off button, and the dialog names whose key it is.
        rule.tap("Turn off")
        rule.waitText("Turn off Ana Ruiz's key?")
        rule.confirm("Turn off")
        rule.waitGone("Ana Ruiz")
        assertTrue(get("api/admin/door")["keys"].list.none { it["holderName"].str == "Ana Ruiz" })
        rule.tap("People")
        rule.waitText("Maintenance contractor")
        // A card number is a valid search, narrowing the list to its holder so the contractor
        // drops out.
        rule.type("Name, email or card number", "2345")
        rule.waitText("Benjamin Ruiz")
        rule.waitGone("Maintenance contractor")
        // By now the search box is the one text field matched, so its text is replaced without
        // looking for its label.
        rule.waitFor(hasSetTextAction()).performTextReplacement("maint")
        rule.waitText("Disabled")
        rule.tap("Activity")
        rule.waitText("Opened")
        rule.waitText("Denied")
        rule.waitText("Forced")
    }

    @Test fun aPersonIsLinkedGivenAKeyAndACardAndLosesACard() {
        openDoorAdmin()
        rule.tap("People")
        rule.tap("Ana Ruiz")
        rule.waitText("Portal member")
        rule.tap("Not linked")
        rule.tap("Save link")
        rule.waitPopped(2)
        rule.tap("People")
        rule.waitText("looks like Ana Ruiz", substring = true)
        // Saving with Not linked chosen leaves linkedMember null on the server, while the row
        // still offers a look-alike suggestion.
        assertTrue(person("Ana Ruiz")["linkedMember"].isNull)

        rule.tap("Benjamin Ruiz")
        rule.waitText("Suggested: Ben Ruiz")
        rule.waitText("Card 2345, facility 56")
        rule.waitText("Key card")
        rule.tap("Ben Ruiz")
        rule.tap("Save link")
        rule.waitPopped(2)
        // Back on the door admin, which opens on its keys.
        rule.tap("People")
        rule.waitText("member: Ben Ruiz", substring = true)
        assertEquals("Ben Ruiz", person("Benjamin Ruiz")["linkedMember"]["name"].str)

        rule.tap("Benjamin Ruiz")
        rule.tap("Add card")
        rule.tap("Ben Ruiz")
        rule.type("Card number", "7777")
        // Add card is tapped twice: first to open the form, then to submit it after the member and
        // number are filled in.
        rule.tap("Add card")
        rule.waitPopped(2)
        rule.tap("People")
        assertTrue(person("Benjamin Ruiz")["cardList"].list.any { it["credentialNumber"].str == "7777" })

        rule.tap("Benjamin Ruiz")
        rule.tap("Issue key")
        rule.waitText("Chris Ode (no email)")
        rule.tap("Sam Lee")
        rule.type("First name", "Mia")
        rule.type("Last name", "Lee")
        rule.type("Send invitation to", "mia.lee@club.example")
        rule.tap("Send phone key")
        rule.waitPopped(2)
        rule.waitText("Mia Lee")
        // The new key is matched on both the holder's name and the email typed into the invitation
        // field.
        assertTrue(get("api/admin/door")["keys"].list.any { it["holderName"].str == "Mia Lee" && it["holderEmail"].str == "mia.lee@club.example" })
        rule.tap("People")

        rule.tap("Benjamin Ruiz")
        rule.tap("Remove")
        rule.waitText("It stops opening the door right away.")
        rule.confirm("Remove")
        rule.waitPopped(2)
        // After the removal, the person is expected to keep exactly one card.
        assertEquals(1, person("Benjamin Ruiz")["cardList"].list.size)
    }

    @Test fun statusCardCountsAndDoorSystemControls() {
        openDoorAdmin()
        rule.waitText("Linked members")
        val counts = get("api/admin/door")["counts"]
        // The active count is read from the server and looked for as text, so the check follows
        // the server's number, not one fixed in the test.
        rule.waitText(counts["active"].str)
        rule.tap("Test connection")
        rule.waitText("Connected to the door system", substring = true)
        rule.tap("Import keys set up in the PDK app")
        rule.waitText("Imported", substring = true)
        rule.tap("Send a phone key")
        rule.tap("Dana Park")
        rule.tap("Issue key")
        // The server is polled until the key appears, since it lands there only after the app's
        // request completes.
        rule.waitUntil(10_000) { get("api/admin/door")["keys"].list.any { it["holderName"].str == "Dana Park" } }
        rule.waitPopped(2)
        rule.waitText("Dana Park")
        rule.tap("Add a card")
        rule.tap("Dana Park")
        rule.type("Card number", "4242")
        rule.tap("Add card")
        rule.waitUntil(10_000) { get("api/admin/door/people")["people"].list.any { p -> p["cardList"].list.any { it["credentialNumber"].str == "4242" } } }
        // Back from the card form returns to the door admin's keys pane.
        rule.back()
        rule.waitText("Active keys")
    }
}
