package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

@Composable
private fun DoorPersonItem(person: JsonElement, act: Action, removing: MutableState<JsonElement?>) {
    // Only frames the body in a Card; all state passes through unchanged.
    Card { DoorPersonCardBody(person, act, removing) }
}
