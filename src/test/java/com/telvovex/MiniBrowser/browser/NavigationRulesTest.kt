/*
 * Checks the browser's navigation rules, first as pure NavigationPolicy functions and then through
 * BrowserViewModel behaviour that depends on them. The pure functions turn typed input into a url,
 * decide which schemes go to other apps and build the keys used to spot duplicate pages. The
 * view-model tests cover tab reuse and merging, the twenty-tab cap, session save and restore, and
 * quick-link cleaning. Each of those tests starts the browser through the compose rule before
 * touching `vm`. The store is reset with consent in the constructor and settled after each test.
 */
package com.telvovex.MiniBrowser.browser

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore.await
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationRulesTest {
    /**
     * Runs in the constructor, so it happens before the compose rule launches MainActivity; the
     * activity therefore reads an empty store with privacy consent already given.
     */
    init {
        resetStore(consent = true)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The next test resets the store in its constructor; waiting here keeps this test's late
     * writes from landing after that reset.
     */
    @After
    fun settle() = settleStore()

    /**
     * Assigned by startBrowser in each view-model test; the two policy-only tests never set it,
     * and reading `state` before assignment throws.
     */
    private lateinit var vm: BrowserViewModel
    /**
     * Re-reads the current ui state on each access, so an assertion made after a call sees that
     * call's result rather than an old snapshot.
     */
    private val state get() = vm.uiState.value

    @Test
    fun inputResolutionAndSchemes() {
        val bing = SearchEngine.Bing
        // Surrounding spaces are trimmed and a bare host gets an https scheme; port, path and
        // query are kept unchanged.
        assertEquals("https://example.com", NavigationPolicy.resolveInput(" example.com ", bing))
        assertEquals("https://example.com:8080/a?b=1", NavigationPolicy.resolveInput("example.com:8080/a?b=1", bing))
        assertEquals("https://localhost:3000", NavigationPolicy.resolveInput("localhost:3000", bing))
        // An explicit scheme, even in upper case, is kept as typed, and so is a non-web scheme
        // such as mailto.
        assertEquals("HTTP://Example.com/A", NavigationPolicy.resolveInput("HTTP://Example.com/A", bing))
        assertEquals("mailto:a@b.example", NavigationPolicy.resolveInput("mailto:a@b.example", bing))
        // Input containing a space is not treated as a host, so it becomes a search, with the
        // space turned into a plus in the query.
        assertEquals("https://cn.bing.com/search?q=example.com+docs", NavigationPolicy.resolveInput("example.com docs", bing))
        // Reserved characters are percent-encoded so they stay inside the one query value: &
        // becomes %26 and = becomes %3D.
        assertEquals("https://www.baidu.com/s?wd=a%26b%3Dc", NavigationPolicy.resolveInput("a&b=c", SearchEngine.Baidu))
        // Blank input resolves to an empty string rather than to a search.
        assertEquals("", NavigationPolicy.resolveInput("  ", bing))

        // App schemes, intent links, mailto and tel all count as external urls, to be handed to
        // other apps.
        for (url in listOf("weixin://dl/chat", "intent://scan/#Intent;end", "mailto:a@b.example", "tel:10086")) {
            assertTrue(url, NavigationPolicy.isExternalAppUrl(url))
        }
        // Web schemes in any case, and script, file, data, about, content and blob urls, are not
        // treated as external by this check.
        for (url in listOf("https://a.example/", "HTTP://a.example/", "javascript:alert(1)", "JavaScript:x",
            "file:///etc/hosts", "data:text/html,x", "about:blank", "content://x/y", "blob:https://a/1")) {
            assertFalse(url, NavigationPolicy.isExternalAppUrl(url))
        }
        // The message is built from the part of the url before the colon.
        assertEquals("无法打开weixin链接，请确认已安装对应应用", NavigationPolicy.unavailableMessage("weixin://x"))
    }

    @Test
    fun canonicalKeysIgnoreCaseDefaultPortSlashAndFragmentOnly() {
        // A function reference, so each check below reads as key(url).
        val key = NavigationPolicy::canonicalWebUrlKey
        // Scheme and host are lowercased, and the default port 443, the trailing slash and the
        // fragment are dropped, so an upper-case https host with :443/a/#top reduces to the
        // lowercase form ending in /a.
        assertEquals("https://example.com/a", key("HTTPS://Example.COM:443/a/#top"))
        assertEquals(key("http://example.com"), key("http://example.com/"))
        // A non-default port and the query are kept; only the fragment goes.
        assertEquals("http://example.com:8080/a?x=1", key("http://example.com:8080/a?x=1#f"))
        // A different query value, path case, scheme or non-default port each keeps two keys
        // apart.
        assertNotEquals(key("https://example.com/a?x=1"), key("https://example.com/a?x=2"))
        assertNotEquals(key("https://example.com/A"), key("https://example.com/a"))
        assertNotEquals(key("http://example.com/a"), key("https://example.com/a"))
        assertNotEquals(key("https://example.com:8443/a"), key("https://example.com/a"))
        // A non-web url, null and unparseable input (a space in the host) have no key, so they
        // cannot match any tab as duplicates.
        assertNull(key("weixin://x"))
        assertNull(key(null))
        assertNull(key("https://exa mple.com/"))
    }

    @Test
    fun duplicateTabsAreReusedOrMerged() {
        // startBrowser waits for session restore, so at this point the only tab is the home tab.
        vm = compose.startBrowser()
        val home = state.activeTabId
        val a = vm.createNewTab("https://dup.example/a")
        vm.selectTab(home)
        // Upper-case host, :443, trailing slash and fragment give the same key as tab a, so a's id
        // is returned; with activate = false the home tab stays active.
        assertEquals(a, vm.createNewTab("https://DUP.example:443/a/#x", activate = false))
        assertEquals(home, state.activeTabId)
        // Reuse with the default activate switches to the existing tab.
        assertEquals(a, vm.createNewTab("https://dup.example/a/"))
        assertEquals(a, state.activeTabId)
        vm.selectTab(home)
        // Loading a duplicate url from the home tab selects the existing tab instead, so home
        // stays the home tab and the count stays at 2.
        vm.loadUrl("https://dup.example/a")
        assertEquals(a, state.activeTabId)
        assertTrue(state.tabs.first().isHome)
        assertEquals(2, state.tabs.size)

        // A page that finishes on a url another tab shows is merged into that tab.
        val b = vm.createNewTab("https://other.example/")
        // The fragment variant of tab a's url has a's key, so the active tab b is removed, a
        // becomes active and takes the finished page's title.
        vm.onPageFinished("https://dup.example/a#end", "Dup page")
        assertEquals(listOf(home, a), state.tabs.map { it.id })
        assertEquals(a, state.activeTabId)
        assertEquals("Dup page", state.activeTab.title)
        assertFalse(state.tabs.any { it.id == b })

        // Payment pages always get their own tab, with the referer.
        val pay = vm.openPaymentTab("https://dup.example/a", "https://shop.example/")
        assertEquals(3, state.tabs.size)
        assertEquals(mapOf("Referer" to "https://shop.example/"), state.tabs.last { it.id == pay }.requestHeaders)
    }

    @Test
    fun tabCapOfTwenty() {
        vm = compose.startBrowser()
        // The home tab plus 19 new tabs reaches the cap of 20.
        val ids = (1..19).map { vm.createNewTab("https://t$it.example/") }
        assertEquals(20, state.tabs.size)
        val active = state.activeTabId
        // Past the cap nothing is added: the call returns the active tab's id and sets the cap
        // status message.
        assertEquals(active, vm.createNewTab("https://over.example/"))
        assertEquals("已达到最多 20 个标签页", state.statusMessage)
        assertEquals(20, state.tabs.size)
        // At the cap a duplicate url still returns the existing tab's id, ids[2], rather than the
        // active id.
        assertEquals(ids[2], vm.createNewTab("https://t3.example/"))

        // Closing t1 and opening a blank tab fills the cap again, so the restore fails with the
        // cap message and t1 stays in the recently closed list.
        vm.closeTab(ids[0])
        vm.createNewTab()
        vm.clearStatusMessage()
        vm.restoreMostRecentClosedTab()
        assertEquals("已达到最多 20 个标签页", state.statusMessage)
        assertEquals("https://t1.example/", state.recentClosedTabs.single().url)
        vm.selectTab(ids[2])
        vm.clearStatusMessage()
        // Saving the current page as a new tab is refused at the cap too, and the count stays at
        // 20.
        vm.saveCurrentPageAsTab()
        assertEquals("已达到最多 20 个标签页", state.statusMessage)
        assertEquals(20, state.tabs.size)
    }

    @Test
    fun sessionRoundTripAndRejections() {
        vm = compose.startBrowser()
        val home = state.activeTabId
        vm.createNewTab("https://a.example/")
        val b = vm.createNewTab("https://b.example/")
        vm.closeTab(b)
        vm.createNewTab("https://c.example/")
        vm.selectTab(home)
        // Waits until the debounced write holds both the last tab and the home tab as active, so
        // `raw` is the full session and not an earlier save.
        awaitStored(prefs.browserSession) { it.orEmpty().contains("c.example") && it.orEmpty().contains("\"activeTabId\":\"$home\"") }
        val saved = state
        val raw = runBlocking { prefs.browserSession.first() }
        // Changes the tabs so that the restore below has something to undo.
        vm.closeOtherTabs()
        vm.restoreBrowserSession(raw)
        // Compares id, title, url and home flag only; other tab fields are not compared after
        // restore.
        fun List<BrowserTab>.keys() = map { listOf(it.id, it.title, it.url, it.isHome) }
        assertEquals(saved.tabs.keys(), state.tabs.keys())
        assertEquals(home, state.activeTabId)
        assertEquals(saved.recentClosedTabs, state.recentClosedTabs)

        val before = state
        // Null, empty, malformed JSON, an object without tabs, and a session whose only tab has a
        // javascript url are each rejected as a whole, leaving state exactly as before.
        for (bad in listOf(null, "", "{bad", "{}", """{"tabs":[{"id":"j","url":"javascript:alert(1)","isHome":false}]}""")) {
            vm.restoreBrowserSession(bad)
            assertEquals(before, state)
        }
        fun tab(id: String, url: String?, isHome: Boolean = false) =
            JSONObject().put("id", id).put("url", url ?: JSONObject.NULL).put("isHome", isHome)
        val session = JSONObject()
            .put("activeTabId", "a2")
            .put("tabs", JSONArray(listOf(tab("h", null, true), tab("f", "file:///x"), tab("a1", "https://a.example/x"),
                tab("a2", "https://A.example/x/#f"))))
            .put("recentClosedTabs", JSONArray(listOf(tab("c1", "https://c.example/"), tab("c2", "https://C.example"),
                tab("x", "ftp://x"))))
        // Trace: tab f is dropped for its file url; a1 and a2 have equal keys and only a2, the
        // active id, is kept; h keeps its home flag and gets the home title although its url is
        // null. Among closed tabs, c2 duplicates c1 and x is not a web url, leaving c1.
        vm.restoreBrowserSession(session.toString())
        assertEquals(listOf("h", "a2"), state.tabs.map { it.id })
        assertEquals("黑兔浏览器", state.tabs.first().title)
        assertTrue(state.tabs.first().isHome)
        assertEquals("a2", state.activeTabId)
        assertEquals(listOf("c1"), state.recentClosedTabs.map { it.id })

        // Twenty-five tabs with an active id that matches none of them.
        val many = JSONObject().put("activeTabId", "gone")
            .put("tabs", JSONArray((1..25).map { tab("t$it", "https://t$it.example/") }))
        vm.restoreBrowserSession(many.toString())
        // Restore cuts the list to the cap of 20 and falls back to the first tab, t1, as the
        // active one.
        assertEquals(20, state.tabs.size)
        assertEquals("t1", state.activeTabId)
        // A closed-tab entry that is not an object rejects the whole session: otherwise tabs would
        // have become h and a2, but the 20 from the previous restore remain.
        vm.restoreBrowserSession(session.put("recentClosedTabs", JSONArray(listOf("not an object"))).toString())
        assertEquals(20, state.tabs.size)
    }

    @Test
    fun quickLinksAreCleanedWhenSavedAndLoaded() {
        vm = compose.startBrowser()
        // A valid link, a blank title, a javascript url, a case-only duplicate of the first link
        // and 25 more links.
        vm.saveCustomQuickLinks(
            listOf(
                HomeQuickLink("A", "", "https://a.example/"),
                HomeQuickLink(" ", "", "https://blank.example/"),
                HomeQuickLink("J", "", "javascript:alert(1)"),
                HomeQuickLink("A2", "", "HTTPS://A.EXAMPLE/"),
            ) + (1..25).map { HomeQuickLink("L$it", "", "https://l$it.example/") }
        )
        // Trace: A is kept; the blank title, the javascript url and A2 (same key as A) are
        // dropped; L1 to L19 fill the cap of 20, so L20 to L25 are cut.
        assertEquals(listOf("A") + (1..19).map { "L$it" }, state.homeQuickLinks.map { it.title })

        // An empty name is rejected with a status message, and a javascript url adds nothing
        // either, so the count stays at 20.
        vm.addQuickLink("", "b.example")
        assertEquals("请输入有效的入口名称和 http/https 地址", state.statusMessage)
        vm.addQuickLink("X", "javascript:alert(1)")
        assertEquals(20, state.homeQuickLinks.size)
        // Waits for the saved list to reach the store before it is overwritten below, so this save
        // cannot replace the hand-written value.
        awaitStored(prefs.customQuickLinks) { it.orEmpty().contains("l19.example") }

        // Loading cleans stored JSON too: titles are trimmed, the subtitle defaults to the host
        // without www, an http icon is dropped while an https one is kept, and the empty title,
        // the ftp url and the case-only www duplicate are removed.
        val stored = JSONArray()
            .put(JSONObject().put("title", " T ").put("url", "https://www.t.example/x").put("icon", "http://icons.example/t.png"))
            .put(JSONObject().put("title", "I").put("url", "https://i.example/").put("subtitle", "Icon").put("icon", "https://icons.example/i.png"))
            .put(JSONObject().put("title", "").put("url", "https://untitled.example/"))
            .put(JSONObject().put("title", "Bad").put("url", "ftp://x"))
            .put(JSONObject().put("title", "Dup").put("url", "https://WWW.T.example/x"))
        runBlocking { prefs.setCustomQuickLinks(stored.toString()) }
        // The list is re-read from the store asynchronously, so the test waits for the two cleaned
        // links.
        await { state.homeQuickLinks.size == 2 }
        assertEquals(
            listOf(
                HomeQuickLink("T", "t.example", "https://www.t.example/x"),
                HomeQuickLink("I", "Icon", "https://i.example/", "https://icons.example/i.png"),
            ),
            state.homeQuickLinks
        )
        // An empty save still counts as custom links, and the store holds an empty JSON array
        // rather than being cleared.
        vm.saveCustomQuickLinks(emptyList())
        assertTrue(state.homeQuickLinks.isEmpty())
        assertTrue(state.hasCustomQuickLinks)
        awaitStored(prefs.customQuickLinks) { it == "[]" }
    }
}
