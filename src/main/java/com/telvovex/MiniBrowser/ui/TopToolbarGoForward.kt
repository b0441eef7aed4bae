package com.telvovex.minibrowser.ui

import com.telvovex.minibrowser.browser.BrowserViewModel

/**
 * Usable wherever a () -> Unit is expected; each call runs goForward.
 */
class TopToolbarGoForward(
    private val viewModel: BrowserViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.goForward()
}
