/*
 * Passes each text it receives to updateAddressText, serving as a (String) -> Unit callback.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

class TopToolbarUpdateAddress(
    private val viewModel: BrowserViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.updateAddressText(text)
}
