/*
 * Adapts BrowserViewModel.openPrivacyDocument into a one-argument callback that forwards the
 * document string unchanged.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

internal class OpenPrivacyDocumentAction(private val viewModel: BrowserViewModel) :
    (String) -> Unit {
    override fun invoke(document: String) {
        viewModel.openPrivacyDocument(document)
    }
}
