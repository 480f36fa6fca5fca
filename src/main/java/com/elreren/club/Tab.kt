package com.elreren.club

/**
 * Use label for display: Dude's label differs from its name.
 */
enum class Tab(val label: String) {
    Calendar("Calendar"), Dude("The Dude"), Directory("Directory"), Service("Service"), Account("Account")
}
