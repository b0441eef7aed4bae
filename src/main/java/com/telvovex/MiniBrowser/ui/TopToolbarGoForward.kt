/*
 * Adapts the view model's goForward call into a plain () -> Unit callback.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

class TopToolbarGoForward(
    private val viewModel: BrowserViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.goForward()
}
