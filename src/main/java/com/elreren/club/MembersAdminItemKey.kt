/*
 * Maps a list index to an item key by applying the key function to that item.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonElement

class MembersAdminItemKey(private val key: Function1<Any, Any>, private val items: List<JsonElement>) :
  Function1<Int, Any?> {
  override fun invoke(index: Int) = key(items[index])
}
