/*
 * Wraps the home icon as a composable that takes only a tint and is sized for toolbar labels.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The size is fixed here, so every use gets the same dimensions.
 */
internal val HomeIconTint: @Composable (Color) -> Unit = { tint ->
    HomeIcon(tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
}
