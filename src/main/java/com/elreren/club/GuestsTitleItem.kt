/*
 * Lazy-list section heading that counts the guests, so three guests read "Guests (3)".
 */
package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyItemScope.GuestsTitleItem(guests:List<JsonElement>){
    SectionTitle("Guests (${guests.size})")
}
