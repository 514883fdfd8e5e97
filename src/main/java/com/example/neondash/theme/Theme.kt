/*
 * Defines three accent colours and wraps content in a Material 3 theme that uses them as primary,
 * secondary and error, in the dark or light scheme as the caller's flag picks. fieldColors reads
 * MaterialTheme.colorScheme, so it gives these colours only when called inside AlmirTheme.
 */
package com.example.neondash.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val OxygenBlue = Color(0xFF1E6FFF)
val OneUiEmerald = Color(0xFF10B981)
val OneUiRed = Color(0xFFEF4444)

@Composable
fun AlmirTheme(useDarkTheme: Boolean, content: @Composable () -> Unit) {
    // Only these three roles are set; every other role keeps the stock value of the chosen scheme.
    val colors = if (useDarkTheme) {
        darkColorScheme(primary = OxygenBlue, secondary = OneUiEmerald, error = OneUiRed)
    } else {
        lightColorScheme(primary = OxygenBlue, secondary = OneUiEmerald, error = OneUiRed)
    }
    MaterialTheme(colorScheme = colors, content = content)
}

/** The outlined text field colours of every screen: filled, with a blue border while focused. */
@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    focusedBorderColor = OxygenBlue,
    unfocusedBorderColor = MaterialTheme.colorScheme.outline
)
