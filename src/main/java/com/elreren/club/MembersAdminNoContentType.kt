/*
 * Content-type function that returns null for any item it is given.
 */
package com.elreren.club


object MembersAdminNoContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
