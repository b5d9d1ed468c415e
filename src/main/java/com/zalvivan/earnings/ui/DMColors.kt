/*
 * Holds fifteen named colors as one immutable value, so a single entry can be changed with copy
 * and two palettes compared with equality.
 */
package com.zalvivan.earnings.ui

import androidx.compose.ui.graphics.Color

data class DMColors(
    val accent: Color,
    val accentInk: Color,
    val accentSoft: Color,
    val canvas: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val line: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val ink4: Color,
    val ok: Color,
    val warn: Color,
    val alert: Color
)
