/*
 * Wraps the new-notice form in a card as one lazy list item, building a NoticesCardContent with
 * the shared state holders on each composition and invoking it with the card's content scope.
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NoticesItem(
    val act: Action,
    val subjectState: MutableState<String>,
    val bodyState: MutableState<String>,
    val confirmState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Card {
            NoticesCardContent(
                act,
                subjectState,
                bodyState,
                confirmState,
            )(this)
        }
    }
}
