package com.elreren.club

import android.location.Location
import java.util.function.Consumer
import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting coroutine with the delivered location, which may be null. */
class LocationConsumer(
    private val cont: CancellableContinuation<Location?>,
) : Consumer<Location?> {
    /**
     * A continuation accepts only one resume, so a second delivery here would throw.
     */
    override fun accept(location: Location?) {
        cont.resumeWith(Result.success(location))
    }
}
