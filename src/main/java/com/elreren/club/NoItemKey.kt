package com.elreren.club

// Default selector for list items: always yields null.
private object NoItemKey : Function1<Any?, Nothing?> {
    /**
     * Takes any item, so one object serves every list type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
