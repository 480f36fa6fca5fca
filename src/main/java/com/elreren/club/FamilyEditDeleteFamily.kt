/*
 * Deletes the family via Api, reloads the loader, then calls Nav.pop.
 */
package com.elreren.club

internal class FamilyEditDeleteFamily(private val id: Int, private val loader: Loader) {
  suspend operator fun invoke() {
    Api.call("DELETE", "api/admin/families/$id")
    loader.reload()
    Nav.pop()
  }
}
