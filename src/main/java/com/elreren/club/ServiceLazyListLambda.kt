/*
 * Adapts the lost-and-found detail rows to a function of the list scope, adding the contact card
 * only for posts the viewer does not own.
 */
package com.elreren.club

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/**
 * Forwards every argument plus the received scope to lazyListContent.
 */
fun ServiceLazyListLambda(element: JsonElement, message: MutableState<String>, action: Action, id: Int, photo: MutableState<Bitmap?>, onClick: () -> Unit, extra: MutableState<String>): (LazyListScope) -> Unit = { lazyListContent(element, message, action, id, photo, onClick, extra, it) }

// The lost-and-found detail's rows for someone else's post: contacting the poster through the club.
fun lazyListContent(element: JsonElement, message: MutableState<String>, action: Action, id: Int, photo: MutableState<Bitmap?>, onClick: () -> Unit, extra: MutableState<String>, scope: LazyListScope) {
    // The contact card receives extra, not message, as its draft state.
    if (!element["mine"].bool) scope.item(content = LostFoundContactItem(element, action, id, extra))
}
