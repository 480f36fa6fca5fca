/*
 * Asks the admin door endpoint to remove one credential from a person, then notifies the caller.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

private suspend fun removeDoorCard(person: JsonElement, credential: JsonElement,
                                   onChanged: () -> Unit, act: Action) {
    Api.call("POST", "api/admin/door", body =
        jobj("action" to "remove-card",
             "pdkPersonId" to person["pdkPersonId"].str,
             "credentialId" to credential["id"].str))
    // Runs only after Api.call returns, so a thrown failure skips both.
    onChanged(); act.info = "Card removed."
}
