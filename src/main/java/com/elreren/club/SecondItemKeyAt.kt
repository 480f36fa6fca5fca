/*
 * Makes a per-item key selector usable by index, applied to items[index].
 */
package com.elreren.club

private class SecondItemKeyAt<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
