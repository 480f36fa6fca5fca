/*
 * Deletes the spouse whose JSON "id" is read with getInt, then reloads the loader without calling
 * Nav.pop.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

internal class FamilyEditDeleteSpouse(private val id: Int, private val spouse: JsonElement, private val loader: Loader) {
  suspend operator fun invoke() {
    Api.call("DELETE", "api/admin/families/$id/spouse/${getInt(get(spouse, "id"))}")
    loader.reload()
  }
}
