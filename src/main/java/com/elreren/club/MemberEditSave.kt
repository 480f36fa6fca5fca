/*
 * Compares the edit form's state values with the loaded member JSON and turns the differences into
 * one PATCH for member id. Keys are read in snake_case and written in camelCase. action.info
 * reports the outcome, and the loader is reloaded only after the call returns.
 */
package com.elreren.club

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class MemberEditSave(
  private val member: JsonElement,
  private val action: Action,
  private val id: Int,
  private val loader: Loader,
  private val name: MutableState<String>,
  private val email: MutableState<String>,
  private val phone: MutableState<String>,
  private val wa: MutableState<String>,
  private val admin: MutableState<Boolean>,
  private val active: MutableState<Boolean>,
  private val hide: MutableState<Boolean>,
  private val digest: MutableState<Boolean>
) {
  // Sends only the fields that differ from the loaded member.
  suspend operator fun invoke() {
    // Collects changed fields in the order they are checked, then spreads them into jobj as
    // varargs.
    val body = mutableListOf<Pair<String, Any?>>()

    if (name.value != getStr(get(member, "display_name"))) {
      body.add("displayName" to name.value)
    }
    if (email.value != getStr(get(member, "email"))) {
      body.add("email" to email.value)
    }
    if (phone.value != getStr(get(member, "phone"))) {
      body.add("phone" to phone.value)
    }
    if (wa.value != getStr(get(member, "phone_e164"))) {
      body.add("phoneE164" to wa.value)
    }
    // Role is compared as a boolean: a loaded "admin" is true and any other value false; saving
    // writes "admin" or "member".
    if (admin.value != (getStr(get(member, "role")) == "admin")) {
      body.add("role" to if (admin.value) "admin" else "member")
    }
    if (active.value != getBool(get(member, "active"))) {
      body.add("active" to active.value)
    }
    if (hide.value != getBool(get(member, "hide_contact"))) {
      body.add("hideContact" to hide.value)
    }
    if (digest.value != getBool(get(member, "notify_digest"))) {
      body.add("notifyDigest" to digest.value)
    }
    if (body.isEmpty()) {
      action.info = "Nothing to save."
      return
    }
    // If Api.call throws, the reload and the "Saved." message are skipped.
    Api.call("PATCH", "api/admin/members/$id", body = jobj(*body.toTypedArray()))
    loader.reload()
    action.info = "Saved."
  }
}
