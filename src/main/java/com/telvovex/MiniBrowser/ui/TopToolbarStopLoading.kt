/*
 * A no-argument callback that sends a toolbar tap to stopLoading on the view model.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

internal class TopToolbarStopLoading(private val viewModel: BrowserViewModel) : () -> Unit {
    override fun invoke() = viewModel.stopLoading()
}
