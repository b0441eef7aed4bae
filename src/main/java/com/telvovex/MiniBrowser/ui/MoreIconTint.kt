/*
 * Wraps the more icon as a composable that takes only a tint and is sized for toolbar labels.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Only the tint varies between calls, and the size comes from the shared toolbar constant.
 */
internal val MoreIconTint: @Composable (Color) -> Unit = { tint ->
    MoreIcon(tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
}
