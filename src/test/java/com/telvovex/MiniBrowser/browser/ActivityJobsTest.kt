/*
 * Checks the browser jobs that hand work to Android: find in page, share and copy, external app
 * links, the file chooser, camera and microphone permission, downloads, popups and JavaScript
 * dialogs. Each test opens a page through openPage. It then calls the view model, or the clients
 * held by Robolectric's shadow WebView, and reads back the started intents, the clipboard, dialogs
 * and view model state. The store is reset with consent accepted before the compose rule launches
 * MainActivity, and settled after every test.
 */
package com.telvovex.MiniBrowser.browser

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.TestStore.await
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ActivityJobsTest {
    /**
     * Runs before compose is initialised, so MainActivity starts with consent already accepted.
     */
    init {
        resetStore(consent = true)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun settle() = settleStore()

    /**
     * Set only by openPage; a test must call openPage before it reads vm or state.
     */
    private lateinit var vm: BrowserViewModel
    /**
     * Getters, so each read sees the current state and activity rather than a value taken at
     * construction.
     */
    private val state get() = vm.uiState.value
    private val activity get() = compose.activity

    /**
     * Starts the browser, keeps its view model in vm and returns the WebView that shows url.
     */
    private fun openPage(url: String): WebView {
        vm = compose.startBrowser()
        return compose.open(vm, url)
    }

    @Test
    fun findShareAndCopyReachWebViewChooserAndClipboard() {
        val webView = openPage("https://f.example/doc")
        // recordCalls collects the WebView methods called from here on, as strings such as
        // findAllAsync(needle).
        val calls = webView.recordCalls()
        vm.setFindBarVisible(true)
        vm.updateFindText("needle")
        assertTrue("findAllAsync(needle)" in calls)
        // Hiding the find bar clears the highlights and empties the search text.
        vm.setFindBarVisible(false)
        assertTrue("clearMatches()" in calls)
        assertEquals("", state.findText)

        // Sharing wraps an ACTION_SEND, with the page URL as its text, inside a chooser.
        vm.shareCurrentPage()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://f.example/doc", send.getStringExtra(Intent.EXTRA_TEXT))

        // Copying puts the page URL on the system clipboard and sets a status message.
        vm.copyCurrentPageLink()
        assertEquals("已复制链接", state.statusMessage)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("https://f.example/doc", clip.getItemAt(0).text)
    }

    @Test
    fun externalAppUrlsOpenAppsFallbackOrMarket() {
        val webView = openPage("https://e.example/")
        val client = shadowOf(webView).webViewClient
        // An https link stays in the WebView (false). A custom scheme is consumed (true) and
        // started as an intent with that data.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://e.example/next"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/business"))
        assertEquals(Uri.parse("weixin://dl/business"), shadowOf(activity).nextStartedActivity.data)

        // From here only activities that resolve can start: the scanner app is not installed.
        shadowOf(app).checkActivities(true)
        // The browser_fallback_url extra is percent-decoded and loaded in the current WebView,
        // because nothing resolves the scanner package.
        val fallback = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2Fget;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, fallback))
        assertEquals("https://fallback.example/get", state.currentUrl)
        assertEquals("https://fallback.example/get", shadowOf(compose.webView()).lastLoadedUrl)

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"))
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.market"; name = "Store" }
        })
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        assertEquals(market.data, shadowOf(activity).nextStartedActivity.data)

        // With no app and no fallback, the link is still consumed and the tab shows an error that
        // names the scheme.
        assertTrue(client.shouldOverrideUrlLoading(webView, "zxing://scan"))
        assertEquals("无法打开zxing链接，请确认已安装对应应用", state.activeTab.errorMessage)
    }

    @Test
    fun fileChooserResultAnswersPageAndCameraNeedsHttps() {
        val webView = openPage("https://u.example/")
        val chrome = shadowOf(webView).webChromeClient
        var picked: List<Uri>? = null
        // Minimal params with one image type and no capture; createIntent supplies the intent the
        // chooser is expected to start for result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(chrome.onShowFileChooser(webView, { picked = it?.toList() }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        // withFileChooserEngine wraps the delivery of the result, after which the picked content
        // URI reaches the page callback.
        withFileChooserEngine {
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        }
        assertEquals(listOf(Uri.parse("content://docs/1")), picked)

        // Asks for video, audio and MIDI sysex, and records what the browser grants or denies.
        class Request(private val origin: String) : PermissionRequest() {
            var granted: List<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX)
            override fun grant(resources: Array<out String>) { granted = resources.toList() }
            override fun deny() { denied = true }
        }
        // A plain http origin is denied without asking for permissions.
        val plain = Request("http://u.example/")
        chrome.onPermissionRequest(plain)
        assertTrue(plain.denied)
        val secure = Request("https://u.example/")
        chrome.onPermissionRequest(secure)
        // For https only CAMERA and RECORD_AUDIO are requested, and nothing is granted before the
        // result arrives.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        assertNull(secure.granted)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val ok = PackageManager.PERMISSION_GRANTED
        // Once both are granted the page receives video and audio capture only; MIDI sysex is left
        // out and the request is not denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(ok, ok))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), secure.granted)
        assertFalse(secure.denied)
    }

    @Test
    fun downloadLandsInCacheAndOpensShareChooser() {
        // Port 0 binds a free local port. The handler serves the nine bytes of hello pdf, matching
        // the length passed to onDownloadStart.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/files/report") { exchange ->
            val body = "hello pdf".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val webView = openPage("https://d.example/")
            val url = "http://127.0.0.1:${server.address.port}/files/report"
            // The disposition name has no extension and the type is application/pdf; the file
            // lands as report.pdf.
            shadowOf(webView).downloadListener.onDownloadStart(url, "UA", "attachment; filename=\"report\"", "application/pdf", 9)
            assertEquals("正在准备下载文件", state.statusMessage)
            // The status message says the download is still being prepared, so the test polls
            // until the share chooser has started.
            await { shadowOf(app).peekNextStartedActivity() != null }
            val file = File(app.cacheDir, "MiniBrowserDownloads/report.pdf")
            assertEquals("hello pdf", file.readText())
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("application/pdf", send.type)
            // The file goes out through the app's fileprovider authority under downloads, and the
            // receiver is granted read access.
            @Suppress("DEPRECATION")
            assertEquals(
                Uri.parse("content://${app.packageName}.fileprovider/downloads/report.pdf"),
                send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            )
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            await { state.statusMessage == "下载完成:report.pdf" }
        } finally {
            // Runs in finally, so a failed assertion still releases the port.
            server.stop(0)
        }
    }

    @Test
    fun popupBecomesTabAndJsDialogsAnswerPage() {
        val webView = openPage("https://p.example/")
        val chrome = shadowOf(webView).webChromeClient
        val transport = webView.WebViewTransport()
        // The Message carries a WebViewTransport, and onCreateWindow is expected to put the popup
        // WebView into it.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        // The popup's first navigation is consumed: it opens as a new tab after the current one
        // and becomes active, and the popup WebView is destroyed.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://popup.example/"))
        assertEquals(listOf("https://p.example/", "https://popup.example/"), state.tabs.map { it.url })
        assertEquals("https://popup.example/", state.currentUrl)
        assertTrue(shadowOf(popup).wasDestroyCalled())

        var confirmed = false
        // The receiver lambda copies the JsResult's outcome, which is true once the dialog is
        // confirmed.
        val alertResult = JsResult { confirmed = it.result }
        assertTrue(chrome.onJsAlert(webView, "https://p.example/", "提示", alertResult))
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("提示", shadowOf(alert).message)
        // Idling the main looper runs the click handler, so the JsResult is answered before the
        // check.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(confirmed)
        val confirmResult = JsResult { }
        assertTrue(chrome.onJsConfirm(webView, "https://p.example/", "确定吗", confirmResult))
        // The negative button on a confirm dialog cancels the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(confirmResult).wasCancelled())
    }
}
