/*
 * Deletes the request by id, runs onChanged, then pops the screen.
 */
package com.elreren.club

class ServiceRequestDelete(private val id: Int?, private val onChanged: () -> Unit) {
    suspend operator fun invoke() {
        Api.call("DELETE", "api/admin/service-requests/$id")
        onChanged(); Nav.pop()
    }

}
