package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telvovex.MiniBrowser.browser.BrowserTab
import com.telvovex.MiniBrowser.browser.BrowserUiState
import com.telvovex.MiniBrowser.browser.BrowserViewModel

// 标签管理列表的条目内容：按索引取出标签并渲染为紧凑行。
internal fun TabManagerItemContent(
    items: List<BrowserTab>,
    state: BrowserUiState,
    viewModel: BrowserViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val tab = items[index]
    CompactTabRow(
        tab = tab,
        active = tab.id == state.activeTabId,
        canClose = state.tabs.size > 1,
        onClose = { viewModel.closeTab(tab.id) },
        onSelect = { viewModel.selectTab(tab.id) },
    )
}
