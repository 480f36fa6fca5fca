/*
 * Places the announcement form in a card as a lazy list item and passes all shared state through
 * unchanged.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.OperationsItem(
    act: Action,
    text: MutableState<String>, overrideOptOut: MutableState<Boolean>,
    preview: MutableState<String?>, confirmSend: MutableState<Boolean>,
) {
    Card { OperationsCardContent(act, text, overrideOptOut, preview, confirmSend) }
}
