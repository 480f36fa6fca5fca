/*
 * Renders a card of two buttons that each send a POST for this member's id through Api.call inside
 * act.run and then put a confirmation into act.info. The email request also reads the address it
 * reports from the response.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The two welcome-outreach buttons for the open member. */
internal class MemberEditButtonItem(
    private val act: Action,
    private val id: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card {
            SecondaryButton(
                "Send WhatsApp welcome",
                onClick = {
                    act.run {
                        Api.call("POST", "api/admin/members/$id/welcome")
                        act.info = "WhatsApp welcome sent."
                    }
                })
            SecondaryButton(
                "Send email welcome",
                onClick = {
                    act.run {
                        val r = Api.call("POST", "api/admin/members/$id/email-welcome")
                        // The message is set only after Api.call returns, and the address it names
                        // comes from the response's sentTo field.
                        act.info = "Welcome email sent to ${r["sentTo"].str}."
                    }
                })
        }
    }
}
