/*
 * Per-item function that ignores its argument and always returns null.
 */
package com.elreren.club

object DudeScreenNoKey : (Any?) -> Any? {
    override operator fun invoke(p1: Any?): Any? = null
}
