/*
 * Turns a per-item content-type selector into an index lookup, where invoke(index) applies it to
 * items[index].
 */
package com.elreren.club

private class FirstItemContentTypeAt<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
