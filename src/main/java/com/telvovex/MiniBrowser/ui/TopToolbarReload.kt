/*
 * A no-argument callback that sends a toolbar tap to reload on the view model.
 */
package com.telvovex.MiniBrowser.ui

import com.telvovex.MiniBrowser.browser.BrowserViewModel

internal class TopToolbarReload(private val viewModel: BrowserViewModel) : () -> Unit {
    override fun invoke() = viewModel.reload()
}
