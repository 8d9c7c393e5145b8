/*
 * Picks a light or dark Material color scheme and a matching set of status colors from the system
 * dark-mode setting. GatewayTheme provides the status set through LocalStatusColors and wraps the
 * content in MaterialTheme, so any composable inside can read both. Both choices hang on the same
 * flag, so they always switch together.
 */
package com.renlania.gateway.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Slots not named here keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0B5D4E),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFCDEBE3),
    onPrimaryContainer = Color(0xFF00201A),
    secondary = Color(0xFF4A635D),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFDCE9E4),
    onSecondaryContainer = Color(0xFF06201A),
    error = Color(0xFFB3261E),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFBE4E1),
    onErrorContainer = Color(0xFF410E0B),
    background = Color(0xFFF6F8F7),
    onBackground = Color(0xFF171D1B),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF171D1B),
    surfaceVariant = Color(0xFFE6ECE9),
    onSurfaceVariant = Color(0xFF45504C),
    outline = Color(0xFF75807C),
    outlineVariant = Color(0xFFD5DCD9),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFEEF2F0),
)

/**
 * The primary container pair reuses the light scheme's primary and primaryContainer values, giving
 * a darker container with lighter text.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FD6C2),
    onPrimary = Color(0xFF00382E),
    primaryContainer = Color(0xFF0B5D4E),
    onPrimaryContainer = Color(0xFFCDEBE3),
    secondary = Color(0xFFB1CCC4),
    onSecondary = Color(0xFF1C352F),
    secondaryContainer = Color(0xFF2B403A),
    onSecondaryContainer = Color(0xFFDCE9E4),
    error = Color(0xFFF2B8B5),
    onError = Color(0xFF601410),
    errorContainer = Color(0xFF5C1A16),
    onErrorContainer = Color(0xFFFBE4E1),
    background = Color(0xFF0F1513),
    onBackground = Color(0xFFDEE4E1),
    surface = Color(0xFF171D1B),
    onSurface = Color(0xFFDEE4E1),
    surfaceVariant = Color(0xFF29322F),
    onSurfaceVariant = Color(0xFFBFC9C5),
    outline = Color(0xFF89938F),
    outlineVariant = Color(0xFF3A4441),
    surfaceContainer = Color(0xFF1B2220),
    surfaceContainerLow = Color(0xFF171D1B),
    surfaceContainerHigh = Color(0xFF252D2A),
)

/**
 * The neutral pair copies the light scheme's onSurfaceVariant and surfaceVariant, and badContainer
 * matches errorContainer, so these statuses blend with standard surfaces.
 */
private val LightStatus = StatusColors(
    good = Color(0xFF0B6B3A),
    goodContainer = Color(0xFFD9F2E3),
    info = Color(0xFF1B55A6),
    infoContainer = Color(0xFFDDE8FA),
    warn = Color(0xFF8A5200),
    warnContainer = Color(0xFFFCEBCB),
    bad = Color(0xFFA3201A),
    badContainer = Color(0xFFFBE4E1),
    neutral = Color(0xFF45504C),
    neutralContainer = Color(0xFFE6ECE9),
)

/**
 * The bad pair uses the same values as the dark scheme's error and errorContainer.
 */
private val DarkStatus = StatusColors(
    good = Color(0xFF8FDBAA),
    goodContainer = Color(0xFF173D28),
    info = Color(0xFFA9C7F5),
    infoContainer = Color(0xFF1B3355),
    warn = Color(0xFFF2C36B),
    warnContainer = Color(0xFF4A3410),
    bad = Color(0xFFF2B8B5),
    badContainer = Color(0xFF5C1A16),
    neutral = Color(0xFFBFC9C5),
    neutralContainer = Color(0xFF29322F),
)

/**
 * Reads outside GatewayTheme fall back to the light set. Because the local is static, a new value
 * recomposes the whole provided subtree instead of tracking individual readers.
 */
val LocalStatusColors = staticCompositionLocalOf { LightStatus }

@Composable
fun GatewayTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // The provider wraps MaterialTheme, so the content inside sees the status colors and the
    // scheme together.
    CompositionLocalProvider(LocalStatusColors provides if (dark) DarkStatus else LightStatus) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            content = content,
        )
    }
}
