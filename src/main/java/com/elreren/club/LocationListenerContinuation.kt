package com.elreren.club

import android.location.Location
import android.location.LocationListener
import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting coroutine with the first reported location. */
class LocationListenerContinuation(
    private val cont: CancellableContinuation<Location?>,
) : LocationListener {
    /**
     * A continuation accepts only one resume, so only the first reported location reaches the
     * waiter.
     */
    override fun onLocationChanged(location: Location) {
        cont.resumeWith(Result.success(location))
    }
}
