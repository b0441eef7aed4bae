/*
 * Restores the saved browser session once, then opens an external callback URL that was waiting
 * for it.
 */
package com.telvovex.MiniBrowser.browser

import kotlinx.coroutines.flow.FlowCollector

internal class SessionRestoreCollector(
    private val model: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Only the first emission restores; the flag is set before restoring.
        if (model.didRestoreSession) return
        model.didRestoreSession = true
        model.restoreBrowserSession(value)
        model.pendingExternalCallbackUrl?.let { callbackUrl ->
            model.pendingExternalCallbackUrl = null
            model.loadUrl(callbackUrl)
        }
    }
}
