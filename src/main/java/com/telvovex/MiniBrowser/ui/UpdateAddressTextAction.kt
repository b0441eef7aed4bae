/*
 * Adapts BrowserViewModel.updateAddressText into a String callback, for example as a text field's
 * onValueChange handler.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

internal class UpdateAddressTextAction(private val viewModel: BrowserViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateAddressText(text)
    }
}
