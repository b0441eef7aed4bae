package com.telvovex.minibrowser.ui

import com.telvovex.minibrowser.browser.BrowserViewModel

/**
 * Usable as a (String) -> Unit; passes the typed address text through.
 */
class TopToolbarUpdateAddress(
    private val viewModel: BrowserViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) = viewModel.updateAddressText(p1)
}
