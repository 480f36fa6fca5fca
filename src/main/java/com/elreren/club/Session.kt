package com.elreren.club

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonElement

/** Signed-in member state. */
object Session {
    var member: JsonElement? by mutableStateOf(null)
    /**
     * Starts true; restore() and the auto sign-in path both set it false once the outcome is
     * known.
     */
    var restoring by mutableStateOf(true)

    fun isAdmin() = getStr(member.get("role")) == "admin"
    /** Admins may edit the club's records. */
    val canEdit get() = isAdmin()
    /**
     * Falls back to 0 when there is no member or no id.
     */
    val memberId get() = getInt(member.get("id")) ?: 0

    /** Validate a stored token; logged-in / logged-out decided from this. */
    suspend fun restore() {
        try {
            if (Api.getToken() == null) { restoring = false; return }
            val res = Api.call("GET", "api/me")
            member = if (getBool(res.get("authenticated"))) res.get("member") else null
            // A rejected token is cleared so later restores skip the request.
            if (member == null) Api.setToken(null)
        } catch (e: ApiError) {
            // Only a 401 clears the token; other failures keep it and leave member unchanged.
            if (e.status == 401) Api.setToken(null)
        } catch (_: Exception) {
            // Other failures are ignored.
        }
        restoring = false
    }

    /** Push messaging stand-in: this build has no push service, so there is no topic to join. */
    fun ensureTopic() {}

    suspend fun signIn(email: String, password: String) {
        val res = Api.call("POST", "api/login",
            body = jobj("email" to email.trim(), "password" to password))
        // Without a token the call throws, and member stays as it was.
        val token = getStrOrNull(res.get("token")) ?: throw ApiError("Sign-in failed. Try again.")
        Api.setToken(token)
        member = res.get("member")
    }

    suspend fun signOut() {
        // Local token and member are cleared even if logout fails.
        try { Api.call("POST", "api/logout") } catch (_: Exception) {}
        Api.setToken(null)
        member = null
    }
}
