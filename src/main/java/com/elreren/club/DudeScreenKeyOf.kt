/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.elreren.club

class DudeScreenKeyOf(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
