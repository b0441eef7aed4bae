/*
 * Wraps BrowserViewModel.acceptPrivacyConsent as a no-argument callback that UI code can pass
 * around as a function value.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

internal class AcceptPrivacyConsentAction(private val viewModel: BrowserViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.acceptPrivacyConsent()
    }
}
