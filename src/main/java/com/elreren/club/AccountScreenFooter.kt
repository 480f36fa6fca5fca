/*
 * Shows Sign out and Delete my account buttons that only set their confirmation flags to true;
 * whoever observes those states performs the action.
 */
package com.elreren.club

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AccountScreenFooter(
    confirmSignOut: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp)) {
      // Unkeyed remember keeps the first lambda, bound to the first state objects passed in.
      val onSignOut = remember { { confirmSignOut.value = true } }
      SecondaryButton("Sign out", onClick = onSignOut)
      val onDelete = remember { { confirmDelete.value = true } }
      SecondaryButton("Delete my account", color = Palette.accent, onClick = onDelete)
    }
}
