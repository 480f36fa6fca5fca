/*
 * Turns a per-item contentType function into an index lookup over items.
 */
package com.elreren.club

class DudeScreenContentTypeOf(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
