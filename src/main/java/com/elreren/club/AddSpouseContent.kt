package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// Shows AddSpouseScreen for the family and reloads the data through its callback.
internal class AddSpouseContent(
    private val id: Int,
    private val loader: Loader
) {
    @Composable
    operator fun invoke() {
        // Reloads only when the screen reports that a spouse was added.
        AddSpouseScreen(familyId = id, onAdded = { loader.reload() })
    }
}

// Adds the second adult of the family; onAdded runs once the server has created them.
@Composable
fun AddSpouseScreen(familyId: Int, onAdded: () -> Unit) {
    val act = rememberAction()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val wa = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    ScreenList { item { AddSpouseItem(act, familyId, onAdded, name, email, wa, pw)(this) } }
}
