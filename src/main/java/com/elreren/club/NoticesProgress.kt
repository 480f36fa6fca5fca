package com.elreren.club

import kotlinx.serialization.json.JsonElement

// Share of the recipients the notice has already been sent to.
internal class NoticesProgress(
    val notice: JsonElement,
    val recipientCount: Int,
) : () -> Float {
    override operator fun invoke(): Float {
        val sentCount = getInt(get(
            notice,
            "sent_count",
        )) ?: 0
        // A missing sent_count reads as 0; e.g. 3 sent of 12 gives 0.25.
        return sentCount.toFloat() / recipientCount
    }
}
