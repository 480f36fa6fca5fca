/*
 * Turns a per-item key function into a lookup by index.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

/** Per-item key, computed by index. */
private class NoticesKeyAt(private val key: (Any?) -> Any?, private val items: List<JsonElement>) : (Int) -> Any? {
    /**
     * Throws when i is outside items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
