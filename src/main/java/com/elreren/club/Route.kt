/*
 * Pairs a top-bar title with the composable content that Nav pushes and shows.
 */
package com.elreren.club

import androidx.compose.runtime.Composable

class Route(val title: String, val content: @Composable () -> Unit)
