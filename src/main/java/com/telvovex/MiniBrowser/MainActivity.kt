/*
 * Hosts the browser's Compose UI and serves as BrowserViewModel's bridge to the platform. In
 * onCreate it attaches itself and installs callbacks that the view model invokes to open external
 * apps, share pages, launch file pickers and request camera or microphone access. A pending
 * file-chooser callback or web permission request waits in a field until onActivityResult or
 * onRequestPermissionsResult completes it. onDestroy answers whatever is still pending, clears the
 * file-chooser and permission hooks, and detaches. Background initialization is deferred until the
 * first frame is drawn.
 */
package com.telvovex.MiniBrowser

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewTreeObserver
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.telvovex.MiniBrowser.browser.BrowserViewModel
import com.telvovex.MiniBrowser.ui.MiniBrowserApp
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val browserViewModel: BrowserViewModel by viewModels()
    /**
     * WebView callback waiting for a picker result; at most one is held, and a replaced one is
     * answered with null so its page is not left waiting.
     */
    private var pendingFileChooser: ValueCallback<Array<Uri>>? = null
    /**
     * Held only while the system permission dialog is showing.
     */
    private var pendingWebPermission: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        browserViewModel.attachActivity(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // If the view model does not consume the press, this callback is disabled for one
                // dispatch so the press falls through to the next handler or the activity default,
                // then re-enabled so later presses reach the view model again.
                if (browserViewModel.handleSystemBack()) return
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
        // Handles the launching intent; intents arriving later come through onNewIntent.
        handleLaunchIntent(intent)
        // Any exception from starting an activity becomes false, so the view model learns that no
        // app handled the URL.
        browserViewModel.setExternalUrlOpener { url -> runCatching { openExternalAppUrl(url) }.getOrDefault(false) }
        browserViewModel.setPageSharer { url ->
            runCatching {
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, url)
                        },
                        "分享网页"
                    )
                )
                true
            }.getOrDefault(false)
        }
        browserViewModel.setFileChooserOpener { callback, params ->
            pendingFileChooser?.onReceiveValue(null)
            pendingFileChooser = callback
            // If createIntent throws, the callback is cleared and false is returned.
            val intent = runCatching { params.createIntent() }.getOrNull()
            if (intent == null) {
                pendingFileChooser?.onReceiveValue(null)
                pendingFileChooser = null
                false
            } else {
                // A failed launch answers the callback with null, but true is still returned
                // because the callback has already been answered.
                if (runCatching { startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE) }.isFailure) {
                    pendingFileChooser?.onReceiveValue(null)
                    pendingFileChooser = null
                }
                true
            }
        }
        browserViewModel.setWebPermissionRequester { request ->
            requestWebPermission(request)
        }
        setContent { MiniBrowserApp(viewModel = browserViewModel) }
        // Defer background initialization until the first frame has been drawn.
        window.decorView.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
            private var didStart = false

            override fun onDraw() {
                if (didStart) return
                didStart = true
                window.decorView.post {
                    window.decorView.viewTreeObserver.removeOnDrawListener(this)
                    browserViewModel.startBackgroundInitialization()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        browserViewModel.onAppForeground()
    }

    override fun onStop() {
        // The view model is notified before super.onStop runs.
        browserViewModel.onAppBackground()
        super.onStop()
    }

    @Deprecated("QQ OpenSDK still returns through the legacy activity result callback.")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // parseResult returns null on cancel, so the page's callback is answered on every
            // path. Other request codes go to the view model, and only codes it declines reach
            // super.
            pendingFileChooser?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            pendingFileChooser = null
            return
        }
        if (!browserViewModel.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode != WEB_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // A result with no pending request is ignored.
        val request = pendingWebPermission ?: return
        pendingWebPermission = null
        // A single refused permission denies the whole request, and empty results, as from an
        // interrupted dialog, count as refusal.
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            request.deny()
            return
        }
        val resources = allowedWebPermissionResources(request.resources)
        request.grant(resources.toTypedArray())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent so it returns the newest intent.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onDestroy() {
        pendingFileChooser?.onReceiveValue(null)
        pendingFileChooser = null
        pendingWebPermission?.deny()
        pendingWebPermission = null
        browserViewModel.setFileChooserOpener(null)
        browserViewModel.setWebPermissionRequester(null)
        browserViewModel.detachActivity(this)
        super.onDestroy()
    }

    private fun handleLaunchIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) {
            browserViewModel.handleExternalCallbackUrl(intent.dataString)
        }
    }

    private fun openExternalAppUrl(url: String): Boolean {
        // For other schemes, a missing handler makes startActivity throw, and the caller's
        // runCatching turns that into false.
        if (url.startsWith("intent://", ignoreCase = true)) return openIntentUrl(url)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return true
    }

    private fun requestWebPermission(request: PermissionRequest) {
        pendingWebPermission?.deny()
        pendingWebPermission = null
        // Only https origins are considered; for example, an http page asking for the camera is
        // denied without a prompt.
        if (request.origin.scheme?.lowercase(Locale.ROOT) != "https") {
            request.deny()
            return
        }
        // Keeps only video and audio capture. A request for video plus another resource is reduced
        // to video alone, and one with neither is denied.
        val resources = allowedWebPermissionResources(request.resources)
        if (resources.isEmpty()) {
            request.deny()
            return
        }
        // Maps each kept resource to its manifest permission. distinct keeps each permission once,
        // so it is requested only once.
        val neededPermissions = resources
            .mapNotNull { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
            }
            .distinct()
        val needsSystemPermission = neededPermissions.any {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // If the app already holds every needed permission, the page is granted at once without a
        // dialog.
        if (!needsSystemPermission) {
            request.grant(resources.toTypedArray())
            return
        }
        pendingWebPermission = request
        requestPermissions(neededPermissions.toTypedArray(), WEB_PERMISSION_REQUEST_CODE)
    }

    private fun allowedWebPermissionResources(resources: Array<out String>): List<String> {
        return resources.filter { resource ->
            resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE || resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }
    }

    private fun openIntentUrl(url: String): Boolean {
        // Component and selector are cleared and BROWSABLE is added, so the URI cannot name an
        // explicit target class.
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            component = null
            selector = null
        }
        if (runCatching { startActivity(intent); true }.getOrDefault(false)) return true

        // If the launch fails, a browser_fallback_url is loaded in this browser, but only when it
        // is an http or https URL; any other fallback returns false.
        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
        if (!fallbackUrl.isNullOrBlank()) {
            if (!URLUtil.isNetworkUrl(fallbackUrl)) return false
            browserViewModel.loadUrl(fallbackUrl)
            return true
        }
        // With no usable fallback, the named package's store page is opened; false is returned
        // when no package is named or the store launch fails.
        if (intent.`package`.isNullOrBlank()) return false
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${intent.`package`}"))
        return runCatching { startActivity(marketIntent); true }.getOrDefault(false)
    }

    companion object {
        /**
         * Distinct codes let the result callbacks tell the picker and permission flows apart from
         * results the view model handles.
         */
        private const val FILE_CHOOSER_REQUEST_CODE = 7001
        private const val WEB_PERMISSION_REQUEST_CODE = 7002
    }
}
