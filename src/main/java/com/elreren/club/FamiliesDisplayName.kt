/*
 * Reads a family JSON element's displayName field as its shown text.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

object FamiliesDisplayName : (JsonElement) -> CharSequence {
    override fun invoke(it: JsonElement): CharSequence {
        return it["displayName"].str
    }
}
