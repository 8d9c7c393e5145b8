package com.renlania.gateway.ui.theme

import androidx.compose.ui.graphics.Color

/** Status color slots that Compose's ColorScheme has no place for. */
data class StatusColors(
    val good: Color,          // text
    val goodContainer: Color, // surface
    val info: Color,
    val infoContainer: Color,
    val warn: Color,
    val warnContainer: Color,
    val bad: Color,
    val badContainer: Color,
    val neutral: Color,
    val neutralContainer: Color,
)
