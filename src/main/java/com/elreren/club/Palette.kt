package com.elreren.club

import androidx.compose.ui.graphics.Color

/** Club colour palette. */
object Palette {
    val ink = Club.color("0C1C2C")
    /**
     * Color(Long) takes ARGB; the 0xFF prefix is full opacity.
     */
    val inkSoft = Color(0xFF6F7D8C)
    val paper = Club.color("F6F1E8")
    val paper2 = Club.color("ECE4D4")
    val accent = Club.color("B8390E")
    val accent2 = Club.color("1E5573")
    val line = Club.color("C8BBA1")
    val going = Color(0xFF2B7A3A)
}
