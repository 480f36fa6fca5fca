/*
 * Shows the action's error text and then its info text as one lazy-list item.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ErrorAndInfoItem(act:Action){
    ErrorText(act.error)
    InfoText(act.info)
}
