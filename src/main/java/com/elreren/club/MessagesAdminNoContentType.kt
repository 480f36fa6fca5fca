/*
 * Content-type function that returns null for every item.
 */
package com.elreren.club

internal object MessagesAdminNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
