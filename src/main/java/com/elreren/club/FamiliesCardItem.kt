/*
 * Lists loaded families in a card as toggles that add or remove each family's id in the shared
 * invited list. Rows without an integer id are dropped, and the rest are sorted by display name,
 * falling back to family name.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FamiliesCardItem(
    private val families: Loader,
    private val invited: SnapshotStateList<Int>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Card {
            val rows = families.data.get("families").list
                .filter { it.get("id").int != null }
                .sortedBy { it.get("displayName").strOrNull ?: it.get("familyName").str }
            // Shown when no usable rows remain, with the loader's loading flag passed along.
            if (rows.isEmpty()) Placeholder(families.loading, "No families")
            rows.forEach { fam ->
                val id = fam.get("id").int!!
                val name = fam.get("displayName").strOrNull ?: fam.get("familyName").str
                Toggle(name, id in invited, { on -> if (on) invited.add(id) else invited.remove(id) })
            }
        }
    }
}
