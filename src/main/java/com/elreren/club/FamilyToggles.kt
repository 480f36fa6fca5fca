package com.elreren.club

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonElement

/** One toggle per family group; flipping a group adds or removes all of its
 *  families at once. */
class FamilyToggles(
    private val groups: List<JsonElement>,
    private val invited: SnapshotStateList<Int>,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        groups.forEach { g ->
                    val familyIds = get(g, "familyIds").list.mapNotNull { it.int }
                    // A group with no families is never shown as selected, because containsAll on
                    // an empty list is true.
                    val selected = familyIds.isNotEmpty() && invited.containsAll(familyIds)
                    // Turning a group on skips ids already invited, so there are no duplicates.
                    // Turning it off removes every family, even if another group invited them.
                    Toggle("${get(g, "name").str} (${familyIds.size})", selected) { on ->
                        if (on) familyIds.forEach { if (it !in invited) invited.add(it) }
                        else invited.removeAll(familyIds)
                    }
                }
    }
}
