/*
 * Holds the colours the screens draw with. ink, paper, paper2, accent, accent2 and line come from
 * build config through Club.color, so they can differ per build; the rest are fixed ARGB literals.
 * inkSoft and inkMuted share one value, as do surface and cream.
 */
package com.elreren.club

import androidx.compose.ui.graphics.Color

/** Club colour palette. */
object Palette {
    val ink = Club.color(BuildConfig.CLUB_INK)
    val inkSoft = Color(0xFF6F7D8C)
    val paper = Club.color(BuildConfig.CLUB_PAPER)
    val paper2 = Club.color(BuildConfig.CLUB_PAPER2)
    val accent = Club.color(BuildConfig.CLUB_ACCENT)
    val accent2 = Club.color(BuildConfig.CLUB_ACCENT2)
    val line = Club.color(BuildConfig.CLUB_LINE)
    val going = Color(0xFF2B7A3A)
    val forest = Color(0xFF1F4D3A)
    val palm = Color(0xFF2F6B4F)
    val amberBg = Color(0xFFF6E7C8)
    val surface = Color(0xFFFBF8F1)
    val ink2 = Color(0xFF2E3B48)
    val ink3 = Color(0xFF5B6670)
    val inkMuted = Color(0xFF6F7D8C)
    val cream = Color(0xFFFBF8F1)
    val bone = Color(0xFFE6DCC8)
    val ash = Color(0xFF8A8F94)
}
