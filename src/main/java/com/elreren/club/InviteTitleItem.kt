/*
 * Shows the invite section heading with the count of invited ids; reading the snapshot list's size
 * makes the title recompose when it changes.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class InviteTitleItem(
    private val invited: SnapshotStateList<Int>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        SectionTitle("Invite families (${invited.size})")
    }
}
