/*
 * Renders the form for posting a lost or found item and submits it. Every input reads and writes a
 * MutableState passed in by the caller, so the values live outside this object. This class only
 * reads photoState and previewState. The photo button launches the picker, but the result is not
 * handled here. Submission runs inside act.run: the item is created first, its returned id is used
 * to upload an optional JPEG, and then onDone runs before the screen is popped.
 */
package com.elreren.club

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// region NEW LOST & FOUND ITEM
class LostFoundItemContent(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val act: Action,
    private val ctx: Context,
    private val onDone: () -> Unit,
    private val kindState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val whenTextState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val previewState: MutableState<Bitmap?>,
    private val photoState: MutableState<Uri?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card {
            // The first string of each pair is stored in kindState and sent as "kind". The second
            // string is the visible label.
            Segmented(listOf("lost" to "I lost something", "found" to "I found something"), kindState.value,
                { kindState.value = it })
            Field("What is it?", titleState.value, { titleState.value = it })
            Field("Where (optional)", locationState.value, { locationState.value = it })
            Field("When (optional)", whenTextState.value, { whenTextState.value = it })
            Field("Details (optional)", descriptionState.value, { descriptionState.value = it }, minLines = 3)
            // The preview appears only when previewState holds a bitmap. Its height is capped at
            // 220dp, and Fit keeps the aspect ratio.
            previewState.value?.let {
                Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(max = 220.dp), contentScale = ContentScale.Fit)
            }
            // The label depends on photoState, not on the preview, so the two states can disagree.
            SecondaryButton(if (photoState.value == null) "Add a photo" else "Change photo") {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            ErrorText(act.error)
            // The button gets act.busy, and it is enabled only while the title has non-blank text.
            PrimaryButton("Post and email members", act.busy, titleState.value.isNotBlank()) {
                act.run {
                    // Optional fields are sent as they are, possibly empty. The response's "id" is
                    // read as an int and may be null.
                    val id = Api.call("POST", "api/lost-found", body = jobj(
                        "kind" to kindState.value,
                        "title" to titleState.value,
                        "location" to locationState.value,
                        "whenText" to whenTextState.value,
                        "description" to descriptionState.value
                    )).get("id").int
                    val pick = photoState.value
                    // Without an id the photo has no target item, and without a pick there is
                    // nothing to upload. Either way the flow finishes like a successful post.
                    if (id == null || pick == null) {
                        onDone(); Nav.pop(); return@run
                    }
                    // The photo is scaled and JPEG-encoded off the main thread, then attached to the created item
                    val bytes = withContext(Dispatchers.IO) {
                        // The pick and 1600 go to scaled, whose bitmap is compressed at JPEG
                        // quality 82. A null result leaves bytes null.
                        scaled(ctx, pick, 1600)?.let { bitmap ->
                            ByteArrayOutputStream().let { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out); out.toByteArray() }
                        }
                    }
                    // When bytes is null the upload is skipped, but the flow still finishes.
                    bytes?.let { Api.uploadJpeg("api/lost-found/$id/photo", it, "file") }
                    onDone()
                    Nav.pop()
                }
            }
        }
    }
}
// endregion
