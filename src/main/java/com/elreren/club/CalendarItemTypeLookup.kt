/*
 * Adapts a content-type function to an index by applying it to items[index].
 */
package com.elreren.club

private class CalendarItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
