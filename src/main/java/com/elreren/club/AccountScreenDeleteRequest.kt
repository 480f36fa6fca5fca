/*
 * Posts a profile delete request; act.info is set only after the call returns.
 */
package com.elreren.club

internal suspend fun accountScreenDeleteRequest(act: Action) {
  Api.call("POST", "api/profile/delete-request")
  act.info = "Request sent to the board."
}
