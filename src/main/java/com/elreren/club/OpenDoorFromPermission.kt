/*
 * Forwards context and action unchanged to openDoor, adding no behaviour of its own.
 */
package com.elreren.club

import android.content.Context

suspend fun openDoorFromPermission(
    ctx: Context,
    act: Action,
) {
    openDoor(ctx, act)
}
