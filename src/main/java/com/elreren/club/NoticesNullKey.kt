package com.elreren.club

/** Returns null for any item. */
private object NoticesNullKey : (Any?) -> Any? {
    /**
     * Gives every item the same null, so no item has its own key.
     */
    override fun invoke(item: Any?) = null
}
