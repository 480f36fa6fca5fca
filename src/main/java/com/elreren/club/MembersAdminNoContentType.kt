package com.elreren.club

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so no row gets a content type.
 */
object MembersAdminNoContentType : Lambda(1), Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
