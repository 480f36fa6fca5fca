/*
 * Opens the new-family form with the loader's orphans list and reloads the loader when done.
 * NewFamilyScreen keeps the form's state (primary choice, family name and since) in remembered
 * states and passes them all to the single item of a screen list.
 */
package com.elreren.club

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

class FamiliesNewFamilyContent(private val loader: Loader) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        NewFamilyScreen(orphans = loader.data["orphans"].list, done = { loader.reload() })
    }
}

// A new family for a member who has none; done reloads the families.
@Composable
fun NewFamilyScreen(orphans: List<JsonElement>, done: () -> Unit) {
    val act = rememberAction()
    // Stays null until a primary is picked.
    val primary = remember { mutableStateOf<Int?>(null) }
    val familyName = remember { mutableStateOf("") }
    val since = remember { mutableStateOf("") }
    ScreenList { item { NewFamilyItemContent(orphans, act, done, primary, familyName, since)(this) } }
}
