package com.elreren.club

import androidx.compose.runtime.Composable

class FamiliesNewFamilyContent(private val loader: Loader) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val orphs = loader.data["orphans"].list
        // When the new-family screen reports done, the shared loader reloads.
        NewFamilyScreen(orphans = orphs, done = { loader.reload() })
    }
}
