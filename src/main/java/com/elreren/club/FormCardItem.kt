/*
 * Wraps the family toggles built from the given groups in a card, passing along the same invited
 * list that the other invite items use.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonElement

internal class FormCardItem(
    private val groups: List<JsonElement>,
    private val invited: SnapshotStateList<Int>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Card {
            FamilyToggles(groups, invited)(this)
        }
    }
}
