/*
 * Tests remote configuration against a local stub server that serves whatever JSON is written to a
 * temp file, so each step changes the served config by rewriting that file. One test runs the
 * whole app, pointed at the stub through a system property, while a default proxy selector records
 * each requested path. The other test calls TelvovexConfigService directly and checks which served
 * values it keeps. tearDown restores the proxy selector, clears the property, stops the server and
 * deletes the file.
 */
package com.telvovex.MiniBrowser.config

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.login.AppRun
import com.telvovex.MiniBrowser.login.runMainLooperFor
import com.telvovex.MiniBrowser.login.waitFor
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import server.StubServer

@RunWith(AndroidJUnit4::class)
class RemoteConfigTest {
    /**
     * serve rewrites this file between fetches, and the next fetch sees the new contents.
     */
    private val configFile = Files.createTempFile("telvovex-config", ".json")
    /**
     * Port 0 lets the system pick a free port, which `base` reads back.
     */
    private val server = StubServer.start(0, configFile)
    private val base = "http://127.0.0.1:${server.port()}"
    /**
     * Saved before any test replaces it, so tearDown can put it back.
     */
    private val proxySelector = ProxySelector.getDefault()

    init {
        TestStore.reset()
        runBlocking { BrowserPreferences(ApplicationProvider.getApplicationContext()).setCustomQuickLinks(null) }
    }

    @After
    fun tearDown() {
        ProxySelector.setDefault(proxySelector)
        System.clearProperty("telvovex.server")
        server.stop()
        Files.deleteIfExists(configFile)
    }

    private fun serve(json: String) = Files.writeString(configFile, json)

    /**
     * Builds the served shape: home url, reload interval in seconds, status code and a quick-link
     * array under data.baseinfo; `links` is raw JSON placed inside that array.
     */
    private fun config(url: String, loadtime: Int, code: Int, links: String) =
        """{"url":"$url","loadtime":$loadtime,"code":$code,"data":{"baseinfo":[$links]}}"""

    @Test
    fun appShowsServedHomeUrlAndQuickLinksAndKeepsThemWhenServerFails() {
        // The stub's sample config with its interval lowered from 60 to 10 seconds, so a second
        // poll happens within the 15-second wait below.
        serve(Files.readString(Paths.get("stubs/server/config.json")).replace("\"loadtime\": 60", "\"loadtime\": 10"))
        val requested = CopyOnWriteArrayList<String>()
        // Proxy selection runs for each connection the app opens, which records the requested
        // paths without changing how requests go out.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = proxySelector.select(uri).also { requested += uri.path }
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        // Points the app at the stub server for this test only; tearDown clears it.
        System.setProperty("telvovex.server", base)
        val run = AppRun()
        run.vm.acceptPrivacyConsent()
        val served = listOf("本地配置一" to "https://www.partner-site.example/one", "本地配置二" to "https://www.partner-site.example/two")
        waitFor("served config") { run.vm.uiState.value.telvovexHomeUrl == "https://m.brand-home.example/" }
        assertEquals(served, run.vm.uiState.value.homeQuickLinks.map { it.title to it.url })
        // Exactly one launch report must reach the server.
        waitFor("launch report") { server.reports.size == 1 }

        server.stop()
        // With the server stopped, at least two config requests prove that a poll has failed; the
        // values served earlier must still be shown after it.
        waitFor("next poll", 15_000) { requested.count { it == "/Api/getConfig.html" } >= 2 }
        runMainLooperFor(200)
        assertEquals("https://m.brand-home.example/", run.vm.uiState.value.telvovexHomeUrl)
        assertEquals(served, run.vm.uiState.value.homeQuickLinks.map { it.title to it.url })
        run.close()
    }

    @Test
    fun configServiceKeepsOnlyValidServedValues() {
        // Used directly on the stub's endpoints, without starting the app.
        val service = TelvovexConfigService("$base/Iosapi/loadinfo.html", "$base/Api/getConfig.html?type=az")
        serve(
            config(
                "http://m.brand-home.example/", 5, 1,
                """{"title":" 一 ","url":"https://a.example/1","icon":"http://a.example/1.png"},{"title":" ","url":"https://a.example/2"},
                {"title":"三","url":"http://a.example/3"},{"title":"四","url":"https://a.example/4","icon":"https://a.example/4.png"}""",
            ),
        )
        // Trace: the http home url is rejected, so it is null; interval 5 is raised to 10; link
        // one is trimmed and loses its http icon; the blank-title link and the http link are
        // dropped; link four keeps its https icon.
        with(service.fetch()) {
            assertNull(homeUrl)
            assertEquals(10L, reloadIntervalSeconds)
            assertEquals(
                listOf(TelvovexConfigQuickLink("一", "https://a.example/1"), TelvovexConfigQuickLink("四", "https://a.example/4", "https://a.example/4.png")),
                quickLinks,
            )
        }
        // With code 0 no home url or link is used, and 7200 seconds is capped at 3600.
        serve(config("https://evil.example/", 7200, 0, """{"title":"一","url":"https://a.example/1"}"""))
        assertEquals(TelvovexConfigFetchResult(null, 3600L, emptyList()), service.fetch())
        // The padded https home url is trimmed and kept, and interval 0 becomes 60; a non-object
        // entry empties the whole link list instead of only being skipped.
        serve(config(" https://www.partner-site.example/home ", 0, 1, """"text",{"title":"一","url":"https://a.example/1"}"""))
        assertEquals(TelvovexConfigFetchResult("https://www.partner-site.example/home", 60L, emptyList()), service.fetch())
        serve("not json")
        // An unparseable body makes fetch throw JSONException rather than return a default.
        assertThrows(JSONException::class.java) { service.fetch() }
    }
}
