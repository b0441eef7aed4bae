/*
 * Holds the bridge's changing state: login requests waiting for a native response, and the tab ids
 * allowed to call page.close. The coordinator updates it as it handles messages, and canHandle
 * reads it to decide whether an action may run.
 */
package com.telvovex.MiniBrowser.bridge

class MiniBrowserBridgeSessionState {
    private val pendingAuthRequests = mutableListOf<MiniBrowserBridgePendingAuthRequest>()
    private val closableTabIds = mutableSetOf<String>()

    fun reset() {
        pendingAuthRequests.clear()
        closableTabIds.clear()
    }

    fun markClosableTab(tabId: String) {
        closableTabIds += tabId
    }

    fun removeClosableTab(tabId: String) {
        closableTabIds.remove(tabId)
    }

    fun retainClosableTabs(tabIds: Set<String>) {
        closableTabIds.retainAll(tabIds)
    }

    fun canHandle(
        action: String,
        currentUrl: String?,
        tabId: String,
    ): Boolean {
        // A URL accepted by the generic policy may use the actions that policy allows. Apart from
        // that, only page.close from a tab marked closable gets through.
        return (
            MiniBrowserBusinessAccessPolicy.isGenericBridgeUrl(currentUrl) &&
                MiniBrowserBusinessAccessPolicy.allowsGenericAction(action)
        ) || (
            action == "page.close" &&
                closableTabIds.contains(tabId)
        )
    }

    fun enqueuePendingAuth(request: MiniBrowserBridgePendingAuthRequest) {
        // Keeps at most one pending request per tab and provider, so a second authorize from the
        // same tab replaces the first one.
        pendingAuthRequests.removeAll { it.tabId == request.tabId && it.auth.provider == request.auth.provider }
        pendingAuthRequests += request
    }

    fun removePendingAuth(state: String) {
        pendingAuthRequests.removeAll { it.state == state }
    }

    fun drainPendingAuth(state: String?): MiniBrowserBridgePendingAuthRequest? {
        val index =
            if (state != null) {
                // The newest matching state wins. A null state takes the last queued entry, and an
                // empty list gives -1 and so null.
                pendingAuthRequests.indexOfLast { it.state == state }
            } else {
                pendingAuthRequests.lastIndex
            }
        if (index < 0) return null
        return pendingAuthRequests.removeAt(index)
    }
}
