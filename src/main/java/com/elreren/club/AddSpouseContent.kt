package com.elreren.club

import androidx.compose.runtime.Composable

// Shows AddSpouseScreen for the family and reloads the data through its callback.
private class AddSpouseContent(
    private val id: Int,
    private val loader: Loader
) {
    @Composable
    operator fun invoke() {
        // Reloads only when the screen reports that a spouse was added.
        AddSpouseScreen(familyId = id, onAdded = { loader.reload() })
    }
}
