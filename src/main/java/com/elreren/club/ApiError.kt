/*
 * Carries the API error code and HTTP status; status 0 when no response.
 */
package com.elreren.club

class ApiError(message: String, val code: String? = null, val status: Int = 0) : Exception(message)
