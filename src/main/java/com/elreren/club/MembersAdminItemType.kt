/*
 * Maps a list index to a content type by applying the given function to that item.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

class MembersAdminItemType(
  private val contentType: Function1<JsonElement, Any?>,
  private val items: List<JsonElement>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int) = contentType(items[index])
}
