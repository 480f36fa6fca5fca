package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private class DoorKeyItemWithToggle(
    private val items: List<JsonElement>,
    private val act: Action,
    private val d: Loader,
    private val turningOff: MutableState<Int>,
) : Any() {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val k = items[index];
        Card {
            // Every row gets the same turningOff state, so a value written by one row is seen by
            // all.
            DoorKeyRowContent(k, act, d, turningOff);
        }
    }
}
