/*
 * Adapts an item key function to an index by applying it to items[index].
 */
package com.elreren.club

private class CalendarItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
