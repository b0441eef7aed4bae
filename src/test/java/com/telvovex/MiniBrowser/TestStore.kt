package com.telvovex.MiniBrowser

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvovex.MiniBrowser.browser.BrowserViewModel
import com.telvovex.MiniBrowser.login.WechatLoginService
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The app's DataStore lives for the whole test JVM, so each test starts from an empty store and
 * lets pending writes finish before it ends.
 */
object TestStore {
    fun reset(consentAccepted: Boolean = false) = runBlocking {
        // Process-wide singletons would otherwise carry an earlier test's Application and
        // registered WeChat API into this one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        ReflectionHelpers.setField(WechatLoginService, "api", null)
        ReflectionHelpers.setField(WechatLoginService, "registeredAppId", null)
        val preferences = BrowserPreferences(ApplicationProvider.getApplicationContext())
        preferences.clearUserData()
        preferences.setSearchEngine("")
        preferences.setPrivacyConsentAccepted(consentAccepted)
    }

    fun viewModel(activity: ComponentActivity): BrowserViewModel =
        ViewModelProvider(activity)[BrowserViewModel::class.java]

    /**
     * Robolectric never dispatches a frame's draw to OnDrawListeners, so tests do what the first
     * real frame does: MainActivity then starts its background initialization.
     */
    fun drawFirstFrame(compose: AndroidComposeTestRule<*, out ComponentActivity>) {
        compose.waitForIdle()
        compose.runOnUiThread { compose.activity.window.decorView.viewTreeObserver.dispatchOnDraw() }
        compose.waitForIdle()
    }

    /** Polls with the main looper's clock moving (with compose's waitUntil, store reads can stall). */
    fun await(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    fun idle() {
        repeat(5) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }
}
