/*
 * Wraps the arrow icon as a composable that takes only a tint and is sized for toolbar labels.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Enabled is always true here, so callers choose only the color.
 */
internal val ArrowIconTint: @Composable (Color) -> Unit = { tint ->
    ArrowIcon(enabled = true, tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
}
