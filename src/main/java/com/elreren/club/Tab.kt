/*
 * Lists the bottom-navigation tabs in display order, each with a label, a lower-case path and an
 * outlined icon. MainTabs matches deep-link tab names against entry names, not path, ignoring
 * case; for every entry, the two differ only in case.
 */
package com.elreren.club

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val path: String, val glyph: ImageVector) {
    Calendar("Calendar", "calendar", Icons.Outlined.CalendarToday),
    Dude("The Dude", "dude", Icons.Outlined.FavoriteBorder),
    Directory("Directory", "directory", Icons.Outlined.People),
    Service("Service", "service", Icons.Outlined.VolunteerActivism),
    Account("Account", "account", Icons.Outlined.Person),
}
