/*
 * Adapts BrowserViewModel.updateFindText into a String callback that passes each edit of the
 * find-in-page query on unchanged.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

internal class UpdateFindTextAction(private val viewModel: BrowserViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateFindText(text)
    }
}
