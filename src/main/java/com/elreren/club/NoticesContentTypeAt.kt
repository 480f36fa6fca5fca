package com.elreren.club

import kotlinx.serialization.json.JsonElement

/** Per-item content type, computed by index. */
private class NoticesContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<JsonElement>) : (Int) -> Any? {
    /**
     * Applies contentType to the item at i; i must be a valid index.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
