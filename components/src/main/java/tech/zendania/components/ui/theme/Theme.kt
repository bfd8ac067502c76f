/*
 * Defines the checkout's button colours and two extra palette colours, and adapts the button style
 * to Material's ButtonColors. Buttons built with getComposeColors take the style's colours in both
 * enabled and disabled states.
 */
package tech.zendania.components.ui.theme

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Colors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ButtonStyle(val background: Color, val content: Color, val disabledBackground: Color)

object PaymentsTheme {
    val primaryButtonStyle = ButtonStyle(
        background = Color(0xFF1A56DB),
        content = Color.White,
        disabledBackground = Color(0xFFB0B8C4),
    )
}

/**
 * Disabled content reuses the enabled content colour, so only the background changes when a button
 * is disabled.
 */
@Composable
fun ButtonStyle.getComposeColors(): ButtonColors = ButtonDefaults.buttonColors(
    backgroundColor = background,
    contentColor = content,
    disabledBackgroundColor = disabledBackground,
    disabledContentColor = content,
)

/**
 * Returns the same fixed colour whatever palette the receiver holds.
 */
val Colors.blueSecondaryVariant: Color
    get() = Color(0xFF1565C0)

/**
 * Derived from onSurface at 38% alpha, so it follows the active palette in light and dark themes.
 */
val Colors.disabled: Color
    get() = onSurface.copy(alpha = 0.38f)
