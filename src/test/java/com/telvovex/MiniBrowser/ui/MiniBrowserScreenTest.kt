/*
 * Drives MainActivity through the Compose test rule and the Robolectric WebView shadow, checking
 * each flow on screen, in the view model's uiState and in BrowserPreferences. Helpers find nodes
 * by their visible text, tap them and wait for idle. browse types into the address bar and then
 * finishes the page itself, since the shadow WebView only records the last loaded URL. TestStore
 * is reset before the activity starts. settle runs after each test, so pending looper work and
 * store writes don't spill into the next one.
 */
package com.telvovex.MiniBrowser.ui

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.browser.BrowserSection
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import com.tencent.tauth.Tencent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The screen driven by taps and typing, one test per job that starts on it. */
@RunWith(AndroidJUnit4::class)
class MiniBrowserScreenTest {
    /**
     * Kotlin runs initializers in declaration order, so this runs before the rule below is created
     * and the activity starts with consent already accepted.
     */
    init { TestStore.reset(consentAccepted = true) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters, so each use reads the view model and preferences of the current activity.
     */
    private val vm get() = TestStore.viewModel(compose.activity)
    private val prefs get() = BrowserPreferences(compose.activity)

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(5_000) { has(text) }
    /**
     * index picks among nodes with the same text. Waiting for idle lets the click's state changes
     * land before the next assertion.
     */
    private fun tap(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].performClick()
        compose.waitForIdle()
    }
    private fun scrollTo(text: String) {
        // Needs exactly one scrollable node: it scrolls that container until the target exists,
        // then brings the target fully into view.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performScrollTo()
    }
    /**
     * Polls through TestStore.await until the flow's first value equals expected, so the wait
     * itself is the assertion.
     */
    private fun <T> stored(flow: Flow<T>, expected: T) = TestStore.await { runBlocking { flow.first() } == expected }

    /** Lets the debounced session save and the DataStore writes finish before the next test. */
    @After
    fun settle() {
        // Advances the main looper 300 ms so delayed work runs before TestStore and Compose are
        // idled.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        TestStore.idle()
        compose.waitForIdle()
    }

    private fun start() {
        TestStore.drawFirstFrame(compose)
        waitFor("常用入口")
    }

    private fun webView(): WebView {
        // Depth-first walk of the view tree that returns the first WebView. The !! fails the test
        // if the screen holds none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)!!
    }

    /** Types into the address bar and presses the keyboard's go key; the page then finishes. */
    private fun browse(input: String): String {
        compose.onNode(hasSetTextAction()).performTextInput(input)
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitForIdle()
        val web = webView()
        val url = shadowOf(web).lastLoadedUrl
        // The shadow doesn't load pages, so the app's WebViewClient is told on the UI thread that
        // the page finished.
        compose.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, url) }
        compose.waitForIdle()
        return url
    }

    @Test
    fun consentAcceptShowsHomeQuickLinksThatOpen() {
        // Overrides the init reset so the consent prompt shows.
        TestStore.reset(consentAccepted = false)
        TestStore.drawFirstFrame(compose)
        waitFor("同意")
        tap("同意")
        waitFor("常用入口")
        assertTrue(has("必应"))
        stored(prefs.privacyConsentAccepted, true)
        tap("必应")
        assertTrue(shadowOf(webView()).lastLoadedUrl, shadowOf(webView()).lastLoadedUrl.startsWith("https://"))
        assertEquals(shadowOf(webView()).lastLoadedUrl, vm.uiState.value.activeTab.url)
    }

    @Test
    fun quickLinkIconIsFetchedWhenTheListChangesUnderTheCard() {
        start()
        // Wraps the default ProxySelector to record each URI the network stack is asked to reach,
        // so the icon fetch is seen whether or not the network answers.
        val proxySelector = ProxySelector.getDefault()
        val requested = CopyOnWriteArrayList<URI>()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = proxySelector.select(uri).also { requested += uri }
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        try {
            // Changes the stored links while the home card is already shown, so the icon must be
            // fetched for the new list.
            runBlocking { prefs.setCustomQuickLinks("""[{"title":"图标","url":"https://one.example/","icon":"https://icons.example/one.png"}]""") }
            TestStore.await { has("图标") }
            TestStore.await { URI("https://icons.example/one.png") in requested }
        } finally {
            // Restores the selector and clears the links even on failure, so later tests start
            // from the defaults.
            ProxySelector.setDefault(proxySelector)
            runBlocking { prefs.setCustomQuickLinks(null) }
        }
    }

    @Test
    fun addressBarLoadsPageThenToolbarGoesHome() {
        start()
        assertEquals("https://example.com", browse("example.com"))
        assertEquals("https://example.com", vm.uiState.value.activeTab.url)
        assertTrue(has("example.com") && !has("取消"))
        tap("首页", 0)
        assertTrue(vm.uiState.value.activeTab.isHome)
        waitFor("常用入口")
        browse("hello world")
        assertEquals("https://cn.bing.com/search?q=hello+world", vm.uiState.value.activeTab.url)
    }

    @Test
    fun tabsSectionNewCloseAndRestore() {
        start()
        browse("example.com")
        tap("标签页")
        // A new tab also switches the section back to Browser.
        tap("新建标签页")
        assertEquals(2, vm.uiState.value.tabs.size)
        assertEquals(BrowserSection.Browser, vm.uiState.value.selectedSection)
        tap("标签页")
        assertTrue(has("标签页（2）"))
        // Closes the first tab, the example.com one, which then shows under 最近关闭. Tapping it there
        // restores the tab and empties that list.
        tap("关闭", 0)
        assertEquals(1, vm.uiState.value.tabs.size)
        assertFalse(vm.uiState.value.tabs.any { it.url == "https://example.com" })
        waitFor("最近关闭")
        tap("https://example.com")
        assertTrue(vm.uiState.value.tabs.any { it.url == "https://example.com" })
        assertTrue(vm.uiState.value.recentClosedTabs.isEmpty())
    }

    @Test
    fun quickLinkDialogRefusesEmptyTitleThenAddsAndResets() {
        start()
        scrollTo("添加常用入口")
        tap("添加常用入口")
        compose.onNode(hasSetTextAction() and hasText("网址")).performTextInput("news.example")
        // A URL without a name is refused with a status message, and the dialog stays open.
        tap("确认添加")
        assertEquals("请输入有效的入口名称和 http/https 地址", vm.uiState.value.statusMessage)
        assertTrue(has("确认添加"))
        compose.onNode(hasSetTextAction() and hasText("名称")).performTextInput("新闻")
        tap("确认添加")
        assertFalse(has("确认添加"))
        assertEquals("https://news.example", vm.uiState.value.homeQuickLinks.last().url)
        compose.waitUntil(5_000) { runBlocking { prefs.customQuickLinks.first() }.orEmpty().contains("news.example") }
        tap("常用")
        scrollTo("恢复默认入口")
        tap("知道了")
        tap("恢复默认入口")
        assertFalse(vm.uiState.value.homeQuickLinks.any { it.title == "新闻" })
        // After the reset the custom link is gone and the stored value is null again.
        stored(prefs.customQuickLinks, null)
    }

    @Test
    fun historyEntryOpensAndHistoryClears() {
        start()
        browse("example.com")
        tap("首页", 0)
        tap("个人中心")
        tap("浏览历史")
        tap("https://example.com")
        // A history entry reopens in the Browser section with that URL loaded.
        assertEquals(BrowserSection.Browser, vm.uiState.value.selectedSection)
        assertEquals("https://example.com", shadowOf(webView()).lastLoadedUrl)
        tap("个人中心")
        tap("浏览历史")
        tap("清除浏览历史")
        assertTrue(has("暂无浏览历史"))
        stored(prefs.browsingHistory, null)
    }

    @Test
    fun searchEnginePickedInPreferencesIsStoredAndUsed() {
        start()
        tap("个人中心")
        tap("偏好设置")
        tap("百度")
        // The choice is stored as "Baidu", and the next search uses its wd= URL.
        stored(prefs.searchEngine, "Baidu")
        tap("首页", 0)
        browse("kotlin")
        assertEquals("https://www.baidu.com/s?wd=kotlin", vm.uiState.value.activeTab.url)
    }

    @Test
    fun accountLoginButtonsStartWechatAndQQ() {
        start()
        tap("个人中心")
        tap("浏览器账号")
        tap("微信登录")
        // WeChat login must end within 5 s with a status message containing 微信.
        compose.waitUntil(5_000) { !vm.uiState.value.browserLoginInProgress }
        assertTrue(vm.uiState.value.statusMessage.orEmpty().contains("微信"))
        tap("QQ 登录")
        // QQ login stores a pending state and starts an activity with Tencent.ACTION_LOGIN. No
        // result is ever delivered, so login stays in progress.
        compose.waitUntil(5_000) { runBlocking { prefs.pendingBrowserLoginState.first() } != null }
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Tencent.ACTION_LOGIN, started.action)
        assertTrue(vm.uiState.value.browserLoginInProgress)
    }

    @Test
    fun moreMenuFindCopyAndShare() {
        start()
        browse("example.com")
        tap("更多")
        tap("在页内查找")
        compose.onNode(hasSetTextAction() and hasText("在页内查找...")).performTextInput("foo")
        // Typed text goes straight into uiState.findText, and 完成 hides the find bar.
        assertEquals("foo", vm.uiState.value.findText)
        tap("完成")
        assertFalse(vm.uiState.value.isFindBarVisible)
        tap("更多")
        tap("复制链接")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("https://example.com", clip.getItemAt(0).text)
        tap("更多")
        // Index 1 takes the second node with the text 分享. Sharing closes the menu and starts a
        // chooser wrapping an intent whose EXTRA_TEXT is the page URL.
        tap("分享", 1)
        assertFalse(has("复制链接"))
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://example.com", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun profileToolsClearWebsiteData() {
        start()
        browse("example.com")
        // The cookie set for the page and the one history entry must both be gone after clearing.
        CookieManager.getInstance().setCookie("https://example.com", "a=1")
        assertEquals(1, vm.uiState.value.browsingHistory.size)
        tap("个人中心")
        tap("常用工具")
        scrollTo("清除网站数据")
        tap("清除网站数据")
        assertTrue(has("已清除隐私数据"))
        stored(prefs.browsingHistory, null)
        compose.waitUntil(5_000) { vm.uiState.value.browsingHistory.isEmpty() }
        assertEquals(null, CookieManager.getInstance().getCookie("https://example.com"))
    }
}
