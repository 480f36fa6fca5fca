package com.elreren.club

// Default selector for list items: always yields null.
private object NoItemContentType : Function1<Any?, Nothing?> {
    /**
     * Returns a null content type for every item, of any type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
