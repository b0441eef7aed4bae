/*
 * Helpers for tests that drive the real app. AppRun launches MainActivity, forces a first draw and
 * waits until the view model has read consent. The free functions poll a condition while pumping
 * the main looper, read one stored value, or keep the looper running for a set time. Each AppRun
 * is closed by its test, so pending writes land before the next one.
 */
package com.telvovex.MiniBrowser.login

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.browser.BrowserViewModel
import com.telvovex.MiniBrowser.browser.PrivacyConsentState
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** MainActivity launched as a user starts it, past its first frame; [close] lets pending writes finish. */
class AppRun {
    val scenario: ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
    lateinit var activity: MainActivity
    val vm: BrowserViewModel

    init {
        // Dispatching a draw by hand runs the work that waits for the first frame.
        scenario.onActivity { activity = it; it.window.decorView.viewTreeObserver.dispatchOnDraw() }
        vm = TestStore.viewModel(activity)
        // Loading means the consent value has not yet been read from the store.
        waitFor("consent read") { vm.uiState.value.privacyConsentState != PrivacyConsentState.Loading }
    }

    fun close() {
        // Gives queued main-looper work 300 ms, then waits on TestStore.idle, before the scenario
        // is closed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        TestStore.idle()
        scenario.close()
    }
}

/**
 * The condition is checked before each round, so one that already holds returns at once; each
 * round idles the main looper and sleeps 10 ms so background threads can progress. After the
 * timeout it throws IllegalStateException naming `what`.
 */
fun waitFor(what: String, timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/**
 * Builds a new BrowserPreferences on each call and returns the first value of the chosen flow,
 * which is what is stored at that moment.
 */
fun <T> stored(read: BrowserPreferences.() -> Flow<T>): T =
    runBlocking { BrowserPreferences(ApplicationProvider.getApplicationContext()).read().first() }

/** Keeps the main looper running for [ms] of real time, so work that would follow (network, stored writes) gets the chance. */
fun runMainLooperFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
