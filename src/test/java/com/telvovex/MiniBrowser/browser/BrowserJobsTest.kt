/*
 * Runs the browser view model inside a live MainActivity and covers privacy consent, the address
 * bar, navigation and page events, renderer crash recovery, system back, tabs and session restore,
 * quick links, history, clearing site data and the search engine. Tests act through the view model
 * or the shadow WebView clients. They read uiState, started intents and the values written to
 * prefs. Stored values are written asynchronously, so storage checks poll through awaitStored or
 * await, and restarted runs a block against a fresh view model to see what it reads back. Each
 * test starts with consent accepted unless it resets the store itself.
 */
package com.telvovex.MiniBrowser.browser

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.TestStore.await
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowserJobsTest {
    /**
     * Runs before compose is initialised, so the activity launches with consent accepted; tests
     * that need the consent screen reset again.
     */
    init {
        resetStore(consent = true)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun settle() = settleStore()

    /**
     * Lazy, so the view model is fetched from the activity only on first use, after the rule has
     * started it.
     */
    private val model by lazy { TestStore.viewModel(compose.activity) }
    private val state get() = model.uiState.value

    /**
     * Resets the store without consent, draws the first frame and waits for Required, the state in
     * which consent actions take effect.
     */
    private fun requireConsent(): BrowserViewModel {
        TestStore.reset(consentAccepted = false)
        TestStore.drawFirstFrame(compose)
        await { state.privacyConsentState == PrivacyConsentState.Required }
        return model
    }

    @Test
    fun consentLoadingIgnoresActionsThenAcceptStoresAndStarts() {
        val vm = model
        // Until the first frame the state is Loading. Accepting, opening a document and loading a
        // URL all have no effect then.
        TestStore.reset(consentAccepted = false)
        // The engine is written straight to prefs, so the test can check that it is picked up
        // after acceptance.
        runBlocking { prefs.setSearchEngine("Sogou") }
        assertEquals(PrivacyConsentState.Loading, state.privacyConsentState)
        vm.acceptPrivacyConsent()
        vm.openPrivacyDocument("https://m.home-portal.example/privacy")
        vm.loadUrl("https://a.example/")
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        assertTrue(state.activeTab.isHome)

        TestStore.drawFirstFrame(compose)
        await { state.privacyConsentState == PrivacyConsentState.Required }
        // Required does not restore the session. Acceptance stores the flag, then restores the
        // session and the engine.
        assertFalse(vm.didRestoreSession)
        vm.acceptPrivacyConsent()
        await { state.privacyConsentState == PrivacyConsentState.Accepted && vm.didRestoreSession }
        assertTrue(runBlocking { prefs.privacyConsentAccepted.first() })
        await { state.searchEngine == SearchEngine.Sogou }
    }

    @Test
    fun consentDeclineFinishesTask() {
        requireConsent().declinePrivacyConsent()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun privacyDocumentOpensOnlyWebLinksOutside() {
        val vm = requireConsent()
        val shadow = shadowOf(compose.activity)
        // A file URL is not handed to another app.
        vm.openPrivacyDocument("file:///data/privacy.html")
        assertNull(shadow.nextStartedActivity)
        vm.openPrivacyDocument("https://m.home-portal.example/privacy")
        val started = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://m.home-portal.example/privacy", started.dataString)
        assertNull(state.privacyConsentErrorMessage)

        // No app left to open web links: the opener fails and a message shows.
        shadowOf(compose.activity.packageManager).clearIntentFilterForActivity(ComponentName(compose.activity, MainActivity::class.java))
        shadowOf(app).checkActivities(true)
        vm.openPrivacyDocument("https://m.home-portal.example/agreement")
        assertEquals("无法打开，请稍后重试。", state.privacyConsentErrorMessage)
    }

    @Test
    fun addressBarLoadsUrlsSearchesAndHandsOffSchemes() {
        val vm = compose.startBrowser()
        // Blank input keeps the home page, and the address bar shows the home title instead of a
        // URL.
        vm.loadInput("   ")
        assertTrue(state.activeTab.isHome)
        assertEquals("黑兔浏览器首页", state.addressText)

        // The input is trimmed and, having no scheme, gets https.
        vm.loadInput(" example.com/a ")
        assertEquals("https://example.com/a", shadowOf(compose.webView()).lastLoadedUrl)
        // Text with a space becomes a Bing search: the space turns into + and the other characters
        // into UTF-8 percent escapes.
        vm.loadInput("kotlin 协程")
        val search = "https://cn.bing.com/search?q=kotlin+%E5%8D%8F%E7%A8%8B"
        assertEquals(search, shadowOf(compose.webView()).lastLoadedUrl)

        // A custom scheme is handed to an app. javascript: is refused with a message, and the
        // current page stays the search.
        vm.loadInput("weixin://dl/scan")
        assertEquals(Uri.parse("weixin://dl/scan"), shadowOf(compose.activity).nextStartedActivity.data)
        vm.loadInput("javascript:alert(1)")
        assertEquals("地址栏只支持网页地址或搜索关键词", state.statusMessage)
        assertEquals(search, state.currentUrl)
    }

    @Test
    fun typedPhoneNumberGoesToExternalApp() {
        compose.startBrowser().loadInput("tel:95588")
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:95588", started.dataString)
    }

    @Test
    fun navigationReachesWebViewAndHomeReplacesPage() {
        val vm = compose.startBrowser()
        val webView = compose.open(vm, "https://a.example/")
        val shadow = shadowOf(webView)
        val calls = webView.recordCalls()
        // Two history entries give the shadow one back step and one forward step; each view model
        // call reaches the WebView exactly once.
        shadow.pushEntryToHistory("https://a.example/")
        shadow.pushEntryToHistory("https://b.example/")
        vm.goBack()
        vm.goForward()
        vm.reload()
        vm.stopLoading()
        assertEquals(1, shadow.goBackInvocations)
        assertEquals(1, shadow.goForwardInvocations)
        assertEquals(1, shadow.reloadInvocations)
        assertTrue("stopLoading()" in calls)

        // Going home leaves the tab with no current URL and puts the home title in the address
        // bar.
        vm.loadHome()
        assertTrue(state.activeTab.isHome)
        assertNull(state.currentUrl)
        assertEquals("黑兔浏览器首页", state.addressText)
    }

    @Test
    fun pageEventsUpdateTabAndRendererCrashRebuildsWebView() {
        val vm = compose.startBrowser()
        val webView = compose.open(vm, "https://a.example/")
        val client = shadowOf(webView).webViewClient
        // A page start marks the tab as loading and shows the new URL at once.
        client.onPageStarted(webView, "https://a.example/next", null)
        assertTrue(state.activeTab.isLoading)
        assertEquals("https://a.example/next", state.addressText)
        // Progress is scaled to a fraction, so 45 becomes 0.45.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 45)
        assertEquals(0.45f, state.activeTab.progress)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://a.example/next")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame 404 ends loading and puts the status code into the tab's error message.
        client.onReceivedHttpError(webView, request, WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        assertEquals("网页加载失败:404", state.activeTab.errorMessage)
        assertFalse(state.activeTab.isLoading)
        vm.clearPageError()
        assertNull(state.activeTab.errorMessage)
        shadowOf(webView).setCanGoBack(true)
        // Finishing copies the title, full progress and the WebView's back state into the tab.
        client.onPageFinished(webView, "https://a.example/next")
        // The shadow's title is its url.
        assertEquals("https://a.example/", state.activeTab.title)
        assertEquals(1f, state.activeTab.progress)
        assertTrue(state.activeTab.canGoBack)

        // A renderer crash is handled (true). The generation goes up by one, and a new WebView
        // reloads the last started URL, not the first one loaded.
        val generation = state.webViewGeneration
        assertTrue(client.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertEquals(generation + 1, state.webViewGeneration)
        assertEquals("网页进程异常，正在恢复当前页面", state.statusMessage)
        val rebuilt = compose.webView()
        assertNotSame(webView, rebuilt)
        assertEquals("https://a.example/next", shadowOf(rebuilt).lastLoadedUrl)
    }

    @Test
    fun systemBackClosesFindBarThenSectionThenPageThenToolbar() {
        val vm = compose.startBrowser()
        val webView = compose.open(vm, "https://m.home-portal.example/app")
        // Each press goes through the activity's back dispatcher and waits for idle before the
        // checks.
        val back = { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        vm.setTopToolbarExpanded(true)
        vm.onNavigationStateChanged(canGoBack = true, canGoForward = false)
        shadowOf(webView).setCanGoBack(true)
        vm.switchSection(BrowserSection.Profile)
        vm.setFindBarVisible(true)
        compose.waitForIdle()
        // Order per press: the find bar, then the Profile section, then WebView history, then the
        // expanded toolbar. After that handleSystemBack returns false and leaves back to the
        // system.
        back()
        assertFalse(state.isFindBarVisible)
        assertEquals(BrowserSection.Profile, state.selectedSection)
        back()
        assertEquals(BrowserSection.Browser, state.selectedSection)
        back()
        assertEquals(1, shadowOf(compose.webView()).goBackInvocations)
        assertTrue(state.isTopToolbarExpanded)
        vm.onNavigationStateChanged(canGoBack = false, canGoForward = false)
        back()
        assertFalse(state.isTopToolbarExpanded)
        assertFalse(vm.handleSystemBack())
    }

    @Test
    fun tabsOpenSelectCloseRestoreAndSavePage() {
        val vm = compose.startBrowser()
        val home = state.activeTabId
        // createNewTab activates the new tab unless activate is false, so b opens in the
        // background.
        val a = vm.createNewTab("https://a.example/")
        val b = vm.createNewTab("https://b.example/", activate = false)
        assertEquals(a, state.activeTabId)
        vm.selectTab(b)
        assertEquals("https://b.example/", state.addressText)
        // Closing the active b moves to home, not to a, and records b among the recently closed
        // tabs.
        vm.closeTab(b)
        assertEquals(listOf(home, a), state.tabs.map { it.id })
        assertEquals(home, state.activeTabId)
        assertEquals("https://b.example/", state.recentClosedTabs.single().url)
        // Restoring reopens b as the active tab and removes it from that list.
        vm.restoreMostRecentClosedTab()
        assertEquals("https://b.example/", state.currentUrl)
        assertTrue(state.recentClosedTabs.isEmpty())
        // closeOtherTabs keeps only the active b and records home, whose URL is null, and then a.
        vm.closeOtherTabs()
        assertEquals(listOf("https://b.example/"), state.tabs.map { it.url })
        assertEquals(listOf(null, "https://a.example/"), state.recentClosedTabs.map { it.url })

        // Saving adds a second tab with the same URL, and the first tab in the list is then the
        // active one. A repeat save is refused because that URL is already in a tab.
        vm.loadUrl("https://c.example/")
        vm.saveCurrentPageAsTab()
        assertEquals("已存入标签页", state.statusMessage)
        assertEquals(listOf("https://c.example/", "https://c.example/"), state.tabs.map { it.url })
        assertEquals(state.tabs.first().id, state.activeTabId)
        vm.saveCurrentPageAsTab()
        assertEquals("当前页面已在标签页中", state.statusMessage)
        assertEquals(2, state.tabs.size)
        awaitStored(prefs.browserSession) { it.orEmpty().contains("c.example") }
    }

    @Test
    fun sessionIsRestoredAndParkedLinkLoadsAfterConsent() {
        val vm = compose.startBrowser()
        val home = state.activeTabId
        vm.createNewTab("https://a.example/")
        val b = vm.createNewTab("https://b.example/")
        vm.closeTab(b)
        vm.selectTab(home)
        // Waits until the stored session includes the closed b, then withdraws consent so the
        // restart stops at the consent screen.
        awaitStored(prefs.browserSession) { it.orEmpty().contains("b.example") }
        runBlocking { prefs.setPrivacyConsentAccepted(false) }

        // A VIEW link that arrives before consent is parked in pendingExternalCallbackUrl, and
        // nothing loads.
        restarted(Intent(Intent.ACTION_VIEW, Uri.parse("https://parked.example/x"))) { vm2 ->
            await { vm2.uiState.value.privacyConsentState == PrivacyConsentState.Required }
            assertEquals("https://parked.example/x", vm2.pendingExternalCallbackUrl)
            assertNull(vm2.uiState.value.currentUrl)
            vm2.acceptPrivacyConsent()
            await { vm2.didRestoreSession }
            val restored = vm2.uiState.value
            // After acceptance the saved tabs keep their ids and the parked link loads in the
            // active home tab. b stays among the recently closed tabs, and the parked link is
            // cleared.
            assertEquals(listOf(home, state.tabs[1].id), restored.tabs.map { it.id })
            assertEquals(listOf("https://parked.example/x", "https://a.example/"), restored.tabs.map { it.url })
            assertEquals(home, restored.activeTabId)
            assertEquals(listOf("https://b.example/"), restored.recentClosedTabs.map { it.url })
            assertNull(vm2.pendingExternalCallbackUrl)
        }
    }

    @Test
    fun quickLinksAddRemoveSavePageResetAndReload() {
        val vm = compose.startBrowser()
        assertEquals(5, state.homeQuickLinks.size)
        assertFalse(state.hasCustomQuickLinks)
        vm.addQuickLink(" 演示 ", "demo.example")
        assertEquals(HomeQuickLink("演示", "demo.example", "https://demo.example"), state.homeQuickLinks.last())
        assertTrue(state.hasCustomQuickLinks)
        vm.removeQuickLink("https://cn.bing.com/")
        assertTrue(state.homeQuickLinks.none { it.url == "https://cn.bing.com/" })
        // decodeQuickLinks parses the stored text, which confirms that the removal was saved.
        awaitStored(prefs.customQuickLinks) { vm.decodeQuickLinks(it)?.none { it.url == "https://cn.bing.com/" } == true }
        settleStore()
        compose.open(vm, "https://www.page.example/p")
        vm.saveCurrentPageAsQuickLink()
        assertEquals("已存入常用入口", state.statusMessage)
        assertEquals("https://www.page.example/p", state.homeQuickLinks.first().url)
        assertEquals("page.example", state.homeQuickLinks.first().subtitle)
        val links = state.homeQuickLinks
        awaitStored(prefs.customQuickLinks) { it.orEmpty().contains("www.page.example") }

        // A fresh view model reads back the same list.
        restarted { vm2 ->
            await { vm2.didRestoreSession && vm2.uiState.value.hasCustomQuickLinks }
            assertEquals(links, vm2.uiState.value.homeQuickLinks)
        }
        // Reset returns to the five defaults and removes the stored value.
        vm.resetCustomQuickLinks()
        assertEquals(5, state.homeQuickLinks.size)
        assertFalse(state.hasCustomQuickLinks)
        awaitStored(prefs.customQuickLinks) { it == null }
    }

    @Test
    fun finishedPagesEnterHistoryAndClearRemovesIt() {
        val vm = compose.startBrowser()
        val webView = compose.open(vm, "https://h.example/a")
        val client = shadowOf(webView).webViewClient
        // The second finish differs only in host case, a trailing slash and a fragment. It
        // replaces the first, so history holds one entry with the later URL.
        client.onPageFinished(webView, "https://h.example/a")
        client.onPageFinished(webView, "https://H.example/a/#top")
        awaitStored(prefs.browsingHistory) { it.orEmpty().contains("H.example") }
        settleStore()
        assertEquals(listOf("https://H.example/a/#top"), state.browsingHistory.map { it.url })
        vm.clearBrowsingHistory()
        assertEquals("已清除浏览历史", state.statusMessage)
        awaitStored(prefs.browsingHistory) { it == null && state.browsingHistory.isEmpty() }
    }

    @Test
    fun clearWebsiteDataRemovesCookiesCacheAndStoredUserData() {
        val vm = compose.startBrowser()
        val webView = compose.open(vm, "https://c.example/")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://c.example/")
        awaitStored(prefs.browsingHistory) { it != null }
        // A cookie, a cache file and a history entry are set up, and clearing removes all three.
        CookieManager.getInstance().setCookie("https://c.example/", "k=v")
        val cached = File(app.cacheDir, "page.bin").apply { writeText("x") }
        vm.clearWebsiteData()
        assertNull(CookieManager.getInstance().getCookie("https://c.example/"))
        assertFalse(cached.exists())
        assertEquals("已清除隐私数据", state.statusMessage)
        awaitStored(prefs.browsingHistory) { it == null && state.browsingHistory.isEmpty() }
    }

    @Test
    fun searchEngineIsStoredByNameAndReadBackOnRestart() {
        val vm = compose.startBrowser()
        // Baidu puts the percent-encoded query in wd, and the engine is stored by its enum name
        // and read back after a restart.
        vm.setSearchEngine(SearchEngine.Baidu)
        vm.loadInput("猫")
        assertEquals("https://www.baidu.com/s?wd=%E7%8C%AB", state.currentUrl)
        awaitStored(prefs.searchEngine) { it == "Baidu" }
        restarted { vm2 ->
            await { vm2.didRestoreSession && vm2.uiState.value.searchEngine == SearchEngine.Baidu }
        }
    }
}
