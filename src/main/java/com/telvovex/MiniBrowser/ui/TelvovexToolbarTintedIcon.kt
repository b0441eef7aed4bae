/*
 * Builds a toolbar icon lambda that shows a stop icon while the active tab is loading and a
 * refresh icon otherwise. The state is captured when the lambda is built, and the caller supplies
 * the tint when it draws the icon.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telvovex.MiniBrowser.browser.BrowserUiState

/**
 * 按当前标签页的加载状态显示停止或刷新图标。
 */
internal fun TelvovexToolbarTintedIcon(state: BrowserUiState): @Composable (Color) -> Unit =
    { tint ->
        if (state.activeTab.isLoading) {
            // Both branches use the same ToolbarLabelIconSize, so swapping between the icons keeps
            // the toolbar layout unchanged.
            CloseIcon(
                tint = tint,
                modifier = Modifier.size(ToolbarLabelIconSize)
            )
        } else {
            RefreshIcon(
                tint = tint,
                modifier = Modifier.size(ToolbarLabelIconSize)
            )
        }
    }
