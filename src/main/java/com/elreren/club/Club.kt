package com.elreren.club

import androidx.compose.ui.graphics.Color

/** The single place a club's identity lives. */
object Club {
    val name = "Seabreeze Boating Society"
    val shortName = "Seabreeze"
    val website = "https://seabreeze.example"
    val host: String get() = website.removePrefix("https://").removePrefix("http://")
    /** The club's web address without its scheme. */
    val home: String get() = host
    val supportUrl = ""
    val supportEmail = "help@seabreeze.example"
    // Features this club uses: the door system and membership card; no push service or parent portal.
    val usesPayments = true
    val usesPush = false
    val hasDoorLocks = true
    val hasParentPortal = false
    // Parses RRGGBB hex; alpha is forced opaque
    fun color(hex: String): Color {
        val c = hex.toLong(16)
        return Color(0xFF000000L or c)
    }
}
