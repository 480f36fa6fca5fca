/*
 * A key function that ignores its item and always returns null.
 */
package com.elreren.club

val BlackoutsAdminNoKey = { _: Any? -> null }
