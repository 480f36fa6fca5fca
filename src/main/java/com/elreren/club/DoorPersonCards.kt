/*
 * Renders a door person's credential cards as rows, each showing the card number, an optional
 * facility and an optional description. Each row's Remove button only stores that card in the
 * shared removing state, so the actual removal happens wherever that state is read. The action's
 * error and info messages always render below the list.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

internal class DoorPersonCards(
    private val p: JsonElement,
    private val act: Action,
    private val removing: MutableState<JsonElement?>,
) {
    @Composable
    fun ColumnScope.invoke() {
        val cards = p["cardList"].list
        // An empty list shows "None", but the error and info lines below still render.
        if (cards.isEmpty()) Muted("None")
        cards.forEach { c ->
            Row(
                Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The facility suffix appears only when facilityCode has a value: credential
                    // 1234 with facility 56 reads "Card 1234, facility 56", without it "Card
                    // 1234".
                    val facility = c["facilityCode"].strOrNull?.let { ", facility $it" } ?: ""
                    Text("Card ${c["credentialNumber"].str}$facility")
                    if (c["description"].str.isNotBlank()) Muted(c["description"].str, 12)
                }
                // Nothing is deleted here; this only marks the card as pending removal.
                TextButton(onClick = { removing.value = c }) { Text("Remove") }
            }
        }
        ErrorText(act.error)
        InfoText(act.info)
    }
}
