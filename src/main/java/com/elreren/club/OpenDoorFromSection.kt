/*
 * Forwards context and action straight to openDoor, the same as openDoorFromPermission.
 */
package com.elreren.club

import android.content.Context

suspend fun openDoorFromSection(
    ctx: Context,
    act: Action,
) {
    openDoor(ctx, act)
}
