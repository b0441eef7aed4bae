/*
 * Wraps BrowserViewModel.clearStatusMessage as a no-argument callback that UI code can hand to a
 * dismiss handler.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

internal class ClearStatusMessageAction(private val viewModel: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearStatusMessage()
    }
}
