/*
 * Null-tolerant helpers for reading and building kotlinx.serialization JSON, plus number and digit
 * formatting. Every accessor accepts a null or mismatched element and returns null, an empty value
 * or false rather than throwing, so chains such as `e["items"][0]["name"].str` stay safe to write.
 * Primitives are read from their text content, so numbers, booleans and numeric strings convert
 * interchangeably.
 */
package com.elreren.club

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Looks up [key] as given, then in its snake_case form, then in its camelCase form. */
operator fun JsonElement?.get(key: String): JsonElement? {
    val m = this as? JsonObject ?: return null
    // Inserts an underscore before each uppercase letter that follows a lowercase letter or digit,
    // then lowercases, e.g. "userName" becomes "user_name".
    val snake = key.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
    // Uppercases each lowercase letter that follows an underscore, e.g. "user_name" becomes
    // "userName".
    val camel = key.replace(Regex("_([a-z])")) { it.groupValues[1].uppercase() }
    return m[key] ?: m[snake] ?: m[camel]
}

/**
 * A non-array or an out-of-range index gives null.
 */
operator fun JsonElement?.get(i: Int): JsonElement? = (this as? JsonArray)?.getOrNull(i)

val JsonElement?.isNull: Boolean get() = this == null || this is JsonNull

val JsonElement?.strOrNull: String?
    get() {
        val p = this as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, so it must be excluded explicitly; objects and
        // arrays already gave null above.
        if (p is JsonNull) return null
        return p.content
    }

val JsonElement?.str: String get() = strOrNull.orEmpty()

val JsonElement?.int: Int?
    get() {
        val s = strOrNull ?: return null
        s.toIntOrNull()?.let { return it }
        // Fractional or exponent text truncates toward zero, e.g. "3.9" gives 3 and "1e3" gives
        // 1000.
        s.toDoubleOrNull()?.let { return it.toInt() }
        // Boolean text maps to 1 or 0; any other text gives null.
        if (s == "true") return 1
        if (s == "false") return 0
        return null
    }

val JsonElement?.long: Long?
    get() {
        val s = strOrNull ?: return null
        return s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong()
    }

val JsonElement?.bool: Boolean
    get() {
        val s = strOrNull ?: return false
        // Any nonzero number counts as true, e.g. "2.5" or "-3"; "false", "0", non-numeric text
        // and null give false.
        return s == "true" || s == "1" || (s.toDoubleOrNull() ?: 0.0) != 0.0
    }

val JsonElement?.list: List<JsonElement> get() = (this as? JsonArray)?.toList() ?: emptyList()

/**
 * Sorted alphabetically, unlike fieldNames, which keeps the object's own order.
 */
val JsonElement?.keys: List<String> get() = (this as? JsonObject)?.keys?.sorted() ?: emptyList()

val JsonElement?.fieldNames: List<String> get() = (this as? JsonObject)?.keys?.toList() ?: emptyList()

fun jobj(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    for ((k, v) in pairs) put(k, toJson(v))
}

/**
 * Lists convert recursively; maps and other objects become a string primitive of their toString().
 */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

// Function forms of the lookups above: get(e, "k"), getStr(x), getInt(x), ... (JVM names apart
// from the properties' own getters, which they mirror).
@JvmName("getOf") fun get(e: JsonElement?, key: String): JsonElement? = e[key]
@JvmName("strOf") fun getStr(e: JsonElement?): String = e.str
@JvmName("strOrNullOf") fun getStrOrNull(e: JsonElement?): String? = e.strOrNull
@JvmName("intOf") fun getInt(e: JsonElement?): Int? = e.int
@JvmName("longOf") fun getLong(e: JsonElement?): Long? = e.long
@JvmName("boolOf") fun getBool(e: JsonElement?): Boolean = e.bool
@JvmName("listOf") fun getList(e: JsonElement?): List<JsonElement> = e.list

/** The text, or null when it is missing or blank. */
fun JsonElement?.nonEmptyStr(): String? = strOrNull?.takeIf { it.isNotBlank() }

/** An amount with thousands separators and cents, e.g. 1,234.50. */
fun money(v: Double): String = String.format(java.util.Locale.US, "%,.2f", v)
/**
 * e.g. 1234 gives "1,234.00".
 */
fun money(v: Int): String = money(v.toDouble())

object PhoneFmt {
    // Keeps only digit characters, e.g. "a1-b2" gives "12".
    fun digits(s: String): String = s.filter { it.isDigit() }
}
