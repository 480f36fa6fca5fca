/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.elreren.club

class BlackoutsAdminContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
