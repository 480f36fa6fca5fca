package com.elreren.club

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda
import kotlinx.serialization.json.JsonElement

class MembersAdminItemContent(private val items: List<JsonElement>, private val loader: Loader) :
  Lambda(4), Function4<LazyItemScope, Int, Composer?, Int, Unit> {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
    // Each row is a Card built from the item at index, and every row shares the same loader.
    Card(content = MemberCardContent(items[index], loader))
  }
}
