/*
 * Suspending wrapper that hands account sign-out to Session.signOut.
 */
package com.elreren.club

internal suspend fun accountScreenSignOut() {
  Session.signOut()
}
