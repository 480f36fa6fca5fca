package com.elreren.club

import androidx.compose.ui.graphics.Color

/** The single place a club's identity lives. */
object Club {
    val name = "Seabreeze Boating Society"
    val shortName = ""
    val website = "https://seabreeze.example".trimEnd(*charArrayOf())
    val host: String get() = website.removePrefix("https://").removePrefix("http://")
    // Parses RRGGBB hex; alpha is forced opaque
    fun color(hex: String): Color {
        val c = hex.toLong(16)
        return Color(0xFF000000L or c)
    }
}
