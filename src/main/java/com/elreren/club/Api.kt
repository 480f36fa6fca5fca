/*
 * Wraps the club website's JSON HTTP API for the app and turns failures into readable errors. init
 * loads a saved bearer token from shared preferences, setToken replaces and saves it, and every
 * request attaches it when present. call builds the URL and body and passes the request to
 * execute, which parses the reply, fires onUnauthorized on a 401 and throws ApiError with a
 * message from humanize on failure. uploadPhoto compresses a picked image to JPEG and posts it
 * through uploadJpeg, while image fetches photo bytes on its own path and returns null rather than
 * throwing. init must run before setToken, since prefs is lateinit.
 */
package com.elreren.club

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Thin client for the club's website. Bearer token in Authorization. */
object Api {
    /**
     * Every request URL is built as "$base/$path", so callers pass paths with no leading slash,
     * e.g. "api/uploads".
     */
    var base = Club.website
    /**
     * In-memory copy of the saved token; while null, requests go out without an Authorization
     * header.
     */
    private var token: String? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Invoked by execute on every 401, before the ApiError is thrown, and therefore on an IO
     * dispatcher thread.
     */
    var onUnauthorized: (() -> Unit)? = null

    /**
     * One client shared by every request, image fetches included: 20 s to connect, 60 s to read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    fun getToken(): String? = token

    /**
     * Must run before setToken; otherwise the lateinit prefs throws
     * UninitializedPropertyAccessException.
     */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
        token = prefs.getString("token", null)
    }

    fun setToken(t: String?) {
        token = t
        // apply() writes asynchronously; passing null removes the key, so the next init starts
        // with no token.
        prefs.edit().apply { if (t == null) remove("token") else putString("token", t) }.apply()
    }

    /**
     * A null query and an empty query both add no parameters.
     */
    suspend fun call(method: String, path: String, query: Map<String, String>? = emptyMap(), body: JsonObject? = null): JsonElement =
        withContext(Dispatchers.IO) {
            val url = "$base/$path".toHttpUrl().newBuilder().also { b ->
                query?.forEach { (k, v) -> b.addQueryParameter(k, v) }
            }.build()
            // An explicit body is sent as JSON. POST, PUT and PATCH without one send "{}" because
            // OkHttp refuses those methods with a null body. Other methods send no body.
            val bodyReq = when {
                body != null -> body.toString().toRequestBody("application/json".toMediaType())
                method in setOf("POST", "PUT", "PATCH") -> "{}".toRequestBody("application/json".toMediaType())
                else -> null
            }
            // Only call sets the Accept header; uploads and image fetches do not.
            val req = Request.Builder().url(url).method(method, bodyReq)
                .header("Accept", "application/json")
                .also { b -> token?.let { b.header("Authorization", "Bearer $it") } }
                .build()
            execute(req)
        }

    suspend fun uploadJpeg(path: String, jpeg: ByteArray, field: String = "photo"): JsonElement =
        withContext(Dispatchers.IO) {
            // One form part, named by field, always with the filename photo.jpg.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(field, "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val req = Request.Builder().url("$base/$path").post(body)
                .also { b -> token?.let { b.header("Authorization", "Bearer $it") } }
                .build()
            execute(req)
        }

    /** Scales the picked image, uploads it as a JPEG and gives back its photo key. */
    suspend fun uploadPhoto(ctx: Context, uri: android.net.Uri): String? {
        val jpeg = withContext(Dispatchers.IO) {
            // JPEG compression at quality 82 also runs on the IO thread. A null from scaled makes
            // uploadPhoto return null before any upload.
            scaled(ctx, uri, 1600)?.let { bmp ->
                java.io.ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
            }
        } ?: return null
        // Upload failures are not turned into null here; they reach the caller as ApiError thrown
        // by execute.
        return uploadJpeg("api/uploads", jpeg)["photoKey"].strOrNull
    }

    /** Photo bytes as a bitmap; null when there is no photo or the request fails. */
    suspend fun image(key: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // URLEncoder encodes spaces as "+", which is swapped for %20 so the key works as a
            // path segment, e.g. "a b/c" becomes "a%20b%2Fc".
            val encoded = URLEncoder.encode(key, "UTF-8").replace("+", "%20")
            val req = Request.Builder().url("$base/api/avatars/$encoded")
                .also { b -> token?.let { b.header("Authorization", "Bearer $it") } }
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                // BitmapFactory returns null for bytes it cannot decode.
                r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
        } catch (_: Exception) { null }
    }

    private fun execute(req: Request): JsonElement {
        // With no response at all, the ApiError has a null code and status 0, and its message
        // names the host and the exception class.
        val resp = try { http.newCall(req).execute() } catch (e: Exception) {
            throw ApiError("Couldn't reach ${Club.host}. Check your connection. (${e.javaClass.simpleName})")
        }
        resp.use {
            // A blank or unparseable body becomes JsonNull, so the status checks below still run.
            val text = it.body?.string().orEmpty()
            val data: JsonElement = try {
                if (text.isBlank()) JsonNull else json.parseToJsonElement(text)
            } catch (_: Exception) { JsonNull }
            // 401 is checked before the success test, so it always ends the session even when the
            // body looks successful.
            if (it.code == 401) {
                onUnauthorized?.invoke()
                throw ApiError("Your session has expired. Please sign in again.", "unauthorized", 401)
            }
            // Success needs a 2xx status and either ok not equal to "false" or no error field.
            // With status 200, {"ok":false,"error":"duplicate"} fails, while {"ok":false} alone
            // passes.
            val ok = it.isSuccessful && (data.get("ok")?.strOrNull != "false" || data.get("error") == null)
            if (!ok) {
                val err = data.get("error").strOrNull
                val msg = data.get("message").strOrNull
                // Only "blackout" errors keep the server's message; every other code goes through
                // humanize.
                throw ApiError(if (msg != null && err == "blackout") msg else humanize(err, it.code), err, it.code)
            }
            return data
        }
    }

    /**
     * Maps server error codes to user-facing text; code is the body's error field and status the
     * HTTP code.
     */
    fun humanize(code: String?, status: Int): String = when (code) {
        "forbidden" -> "You don't have access to that."
        "invalid_credentials" -> "That email and password don't match."
        "missing_credentials" -> "Enter your email and password."
        "password_too_short" -> "Passwords need at least 10 characters."
        "too_many_keys" -> "Your household already has the maximum number of phone keys."
        "already_have_key" -> "You already have a phone key."
        "not_enabled" -> "Phone keys aren't switched on yet."
        "needs_two_adults" -> "The family needs two adults to swap."
        "family_full" -> "That family already has two adults."
        "blackout" -> "The club is closed that day."
        "duplicate" -> "There's already a blackout on that date."
        "bad_date" -> "Pick a valid date."
        "invalid_email", "bad_email" -> "That email address doesn't look right."
        "email_taken", "email_exists" -> "Another member already uses that email."
        "invalid_phone" -> "Enter a full phone number, e.g. (305) 555-1234."
        "invalid_phone_e164" -> "Enter the WhatsApp number in full international form, e.g. +13055551234."
        "phone_taken", "phone_e164_exists" -> "Another member already uses that phone number."
        "cannot_delete_self" -> "You can't delete your own account."
        "too_far" -> "You need to be at the clubhouse to open the door."
        "not_found" -> "That's no longer there."
        "door_just_opened" -> "The door was just opened. Try again in a few seconds."
        "body_too_short", "invalid_body" -> "The message is too short."
        "message_too_long" -> "Keep it under 1,000 characters."
        "too_many_posts" -> "You've posted three items today. Try again tomorrow."
        "same_as_mine" -> "That's your own email. Use \"Send me a phone key\" for yourself."
        "issue_failed" -> "The door system couldn't send that key right now. Try again in a few minutes."
        "card_in_use" -> "That card is already on the door system."
        "host_unreachable" -> "The club has no way to reach this host."
        "no_email" -> "That member has no email address."
        "no_phone" -> "That member has no WhatsApp number."
        "bad_card_number" -> "Enter the card number."
        "bad_facility_code" -> "Facility codes are 0 to 255."
        "not_configured" -> "The door system isn't connected for this club yet."
        "send_failed" -> "That didn't go through. Try again shortly."
        "member_has_no_email" -> "That member has no email on file. Enter one to send the invitation to."
        "already_invited" -> "That person already has a key or an invitation."
        "too_soon" -> "The invitation was just sent. Give it a few minutes."
        "too_many_messages" -> "You've sent several messages today. Try again tomorrow."
        "empty_message" -> "Write a message first."
        "invalid_subject" -> "Enter a subject."
        "member_cap_reached" -> "The club is at its member limit."
        "missing_title" -> "Say what it is."
        "missing_fields" -> "Fill in the required fields."
        "need_name_and_email" -> "For someone else's key, enter at least a first name and their email."
        "need_email" -> "Add your email under Contact details first."
        // A missing error code falls back to the status. For example, 503 gives "The club's server
        // had a problem (503). Try again." and 404 gives "Something went wrong (404)."
        null -> if (status >= 500) "The club's server had a problem ($status). Try again." else "Something went wrong ($status)."
        // Codes with a space are already readable text
        else -> if (code.contains(' ')) code else Fmt.label(code)
    }
}
