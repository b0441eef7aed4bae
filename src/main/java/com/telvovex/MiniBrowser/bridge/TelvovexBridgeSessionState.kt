/*
 * Tracks bridge state for a session: queued logins, queued iOS logins, and tabs whose non-Telvovex
 * pages may close themselves. Requests enter through the enqueue methods and leave through the
 * drain methods, and reset clears all three collections. The collections are plain mutable ones
 * with no locking.
 */
package com.telvovex.MiniBrowser.bridge

class TelvovexBridgeSessionState {
    private val pendingLoginRequests = mutableListOf<TelvovexBridgePendingLoginRequest>()
    private val pendingIosLoginRequests = mutableListOf<TelvovexBridgePendingIosLoginRequest>()
    /**
     * Insertion-ordered set, so marking the same tab twice keeps one entry.
     */
    private val closableTabIds = linkedSetOf<String>()

    fun reset() {
        pendingLoginRequests.clear()
        pendingIosLoginRequests.clear()
        closableTabIds.clear()
    }

    fun markClosableTab(tabId: String) {
        closableTabIds += tabId
    }

    fun removeClosableTab(tabId: String) {
        closableTabIds -= tabId
    }

    /**
     * Drops closable marks for any tab not in tabIds; an empty set clears them all.
     */
    fun retainClosableTabs(tabIds: Set<String>) {
        closableTabIds.retainAll(tabIds)
    }

    /**
     * Non-Telvovex pages may only call closePage, and only on tabs marked closable.
     */
    fun canHandle(
        action: String,
        currentUrl: String?,
        tabId: String,
    ): Boolean = TelvovexBridgeAccessPolicy.isTelvovexUrl(currentUrl) || (
        action == "closePage" &&
            closableTabIds.contains(tabId)
        )

    fun enqueuePendingLogin(
        tabId: String,
        action: String,
        requestId: String?,
    ) {
        pendingLoginRequests += TelvovexBridgePendingLoginRequest(
            tabId = tabId,
            action = action,
            requestId = requestId,
        )
    }

    /**
     * Copies the list before clearing it, so each request is handed out only once.
     */
    fun drainPendingLoginRequests(): List<TelvovexBridgePendingLoginRequest> {
        val requests = pendingLoginRequests.toList()
        pendingLoginRequests.clear()
        return requests
    }

    /**
     * Keeps at most one request per tab and login type: an earlier match is removed before the new
     * one is appended.
     */
    fun enqueuePendingIosLogin(request: TelvovexBridgePendingIosLoginRequest) {
        pendingIosLoginRequests.removeAll {
            it.tabId == request.tabId && it.login.type == request.login.type
        }
        pendingIosLoginRequests += request
    }

    fun removePendingIosLogin(state: String) {
        pendingIosLoginRequests.removeAll { it.state == state }
    }

    /**
     * A null state takes the newest request; otherwise it takes the newest with that state, e.g.
     * states [a, b, a] with a removes index 2. An empty list or no match returns null.
     */
    fun drainPendingIosLogin(state: String?): TelvovexBridgePendingIosLoginRequest? {
        val index = if (state == null) {
            pendingIosLoginRequests.lastIndex
        } else {
            pendingIosLoginRequests.indexOfLast { it.state == state }
        }
        if (index < 0) {
            return null
        }
        return pendingIosLoginRequests.removeAt(index)
    }
}
