package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

/**
 * Wraps reload as a reusable () -> Unit click handler.
 */
private class TopToolbarReload(private val viewModel: BrowserViewModel) : () -> Unit {
    override fun invoke() = viewModel.reload()
}
