/*
 * Holds the whole browser screen state as one immutable value whose derived properties are
 * computed again on each read. activeTab chooses the current tab, and isShowingHome, currentUrl
 * and isTelvovexPage read from it. Immersive mode and bottom-bar visibility then follow from those
 * values and the selected section.
 */
package com.telvovex.MiniBrowser.browser

import com.telvovex.MiniBrowser.bridge.TelvovexBridgeAccessPolicy

/**
 * By default tabs holds one BrowserTab and activeTabId is empty, so activeTab falls back to that
 * tab; tabs must never be empty, because tabs.first() throws on an empty list.
 */
data class BrowserUiState(
    val tabs: List<BrowserTab> = listOf(BrowserTab()),
    val activeTabId: String = "",
    val recentClosedTabs: List<ClosedTab> = emptyList(),
    val browsingHistory: List<BrowserHistoryItem> = emptyList(),
    val browserAccount: BrowserAccount? = null,
    val browserLoginInProgress: Boolean = false,
    val privacyConsentState: PrivacyConsentState = PrivacyConsentState.Loading,
    val isSavingPrivacyConsent: Boolean = false,
    val privacyConsentErrorMessage: String? = null,
    val telvovexHomeUrl: String = "https://m.home-portal.example/",
    val homeQuickLinks: List<HomeQuickLink> = emptyList(),
    val hasCustomQuickLinks: Boolean = false,
    val selectedSection: BrowserSection = BrowserSection.Browser,
    val addressText: String = "",
    val isFindBarVisible: Boolean = false,
    val findText: String = "",
    val statusMessage: String? = null,
    val isTopToolbarExpanded: Boolean = false,
    val searchEngine: SearchEngine = SearchEngine.Bing,
    val webViewGeneration: Int = 0
) {
    // Falls back to the first tab when no tab matches activeTabId.
    val activeTab: BrowserTab
        get() = tabs.firstOrNull { tab -> tab.id == activeTabId } ?: tabs.first()

    val isShowingHome: Boolean
        get() = activeTab.isHome

    val currentUrl: String?
        get() = activeTab.url

    val isTelvovexPage: Boolean
        get() = TelvovexBridgeAccessPolicy.isTelvovexUrl(activeTab.url)

    /**
     * Immersive only in the Browser section, off the home page, on a URL that isTelvovexUrl accepts.
     */
    val isImmersiveWebPage: Boolean
        get() = selectedSection == BrowserSection.Browser && !isShowingHome && isTelvovexPage

    /**
     * The bottom bar shows whenever the page is not immersive, for example on the home page or in
     * any section other than Browser.
     */
    val shouldShowBottomBar: Boolean
        get() = !isImmersiveWebPage
}
