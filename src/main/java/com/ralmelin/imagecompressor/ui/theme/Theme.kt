/*
 * Defines fixed light and dark color palettes as top-level constants, packs them into two Material
 * 3 color schemes, and exposes AppTheme, which picks one scheme and wraps composable content in
 * MaterialTheme. The palette colors are public, so other code can reuse them. The two schemes are
 * private to this file, so outside code can only apply them through AppTheme.
 */
package com.ralmelin.imagecompressor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Light palette – warm plum tones
val PlumPrimary          = Color(0xFF7A1C5A)
val PlumOnPrimary        = Color(0xFFFFFFFF)
val PlumPrimaryContainer = Color(0xFFFFD8EC)
val PlumOnPrimaryContainer = Color(0xFF3B0029)
val PeachSecondary       = Color(0xFFD84315)
val PeachOnSecondary     = Color(0xFFFFFFFF)
val PeachSecondaryContainer = Color(0xFFFFDBCE)
val PeachOnSecondaryContainer = Color(0xFF380D00)
val PlumTertiary         = Color(0xFF8E24AA)
val PlumOnTertiary       = Color(0xFFFFFFFF)
val LightBackground      = Color(0xFFFFF7F5)
val LightOnBackground    = Color(0xFF22191E)
val LightSurface         = Color(0xFFFFFFFF)
val LightOnSurface       = Color(0xFF22191E)
val LightSurfaceVariant  = Color(0xFFF7DEE8)
val LightOnSurfaceVariant= Color(0xFF534149)

// Dark palette
val DarkPlumPrimary      = Color(0xFFFFAFD6)
val DarkPlumOnPrimary    = Color(0xFF580E3E)
val DarkPlumPrimaryContainer = Color(0xFF741A56)
val DarkPlumOnPrimaryContainer = Color(0xFFFFD8EC)
val DarkPeachSecondary   = Color(0xFFFFB59C)
val DarkPeachOnSecondary = Color(0xFF5C1A00)
val DarkPeachSecondaryContainer = Color(0xFF822800)
val DarkPeachOnSecondaryContainer = Color(0xFFFFDBCE)
val DarkBackground       = Color(0xFF1B1117)
val DarkOnBackground     = Color(0xFFEFE0E4)
val DarkSurface          = Color(0xFF241820)
val DarkOnSurface        = Color(0xFFEFE0E4)
val DarkSurfaceVariant   = Color(0xFF43303B)
val DarkOnSurfaceVariant = Color(0xFFDAC0CB)

/**
 * Roles not passed here, such as error and outline colors, keep the defaults of lightColorScheme.
 */
private val LightColorScheme = lightColorScheme(
    primary = PlumPrimary, onPrimary = PlumOnPrimary,
    primaryContainer = PlumPrimaryContainer, onPrimaryContainer = PlumOnPrimaryContainer,
    secondary = PeachSecondary, onSecondary = PeachOnSecondary,
    secondaryContainer = PeachSecondaryContainer, onSecondaryContainer = PeachOnSecondaryContainer,
    tertiary = PlumTertiary, onTertiary = PlumOnTertiary,
    background = LightBackground, onBackground = LightOnBackground,
    surface = LightSurface, onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant, onSurfaceVariant = LightOnSurfaceVariant
)

/**
 * The dark tertiary pair is written inline rather than as named constants, so unlike the other
 * dark colors it can't be reused elsewhere. Roles not passed here keep the defaults of
 * darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DarkPlumPrimary, onPrimary = DarkPlumOnPrimary,
    primaryContainer = DarkPlumPrimaryContainer, onPrimaryContainer = DarkPlumOnPrimaryContainer,
    secondary = DarkPeachSecondary, onSecondary = DarkPeachOnSecondary,
    secondaryContainer = DarkPeachSecondaryContainer, onSecondaryContainer = DarkPeachOnSecondaryContainer,
    tertiary = Color(0xFFE1BEE7), onTertiary = Color(0xFF4A148C),
    background = DarkBackground, onBackground = DarkOnBackground,
    surface = DarkSurface, onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant, onSurfaceVariant = DarkOnSurfaceVariant
)

/**
 * darkTheme defaults to the system setting, read when AppTheme composes, and passing an explicit
 * value forces one scheme regardless of that setting.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only the colors are customized here, so typography and shapes stay at the MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
