/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.elreren.club

class BlackoutsAdminKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
