package com.elreren.club

// Asks the server to swap the family's roles, then reloads the data and reports success.
internal class SwapRolesCall(
    private val id: Int,
    private val loader: Loader,
    private val act: Action
) {
    suspend operator fun invoke() {
        // If the call throws, neither the reload nor the message happens.
        Api.call("POST", "api/admin/families/$id/swap-roles")
        loader.reload()
        act.info = "Roles swapped."
    }
}
