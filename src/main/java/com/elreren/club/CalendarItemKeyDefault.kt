/*
 * Key function that returns null for every item it is given.
 */
package com.elreren.club

private object CalendarItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
