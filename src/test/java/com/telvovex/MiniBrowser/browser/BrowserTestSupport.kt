package com.telvovex.MiniBrowser.browser

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.webkit.WebViewProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.telvovex.MiniBrowser.MainActivity
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.TestStore.await
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

internal typealias BrowserRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal val app: Application get() = ApplicationProvider.getApplicationContext()
internal val prefs: BrowserPreferences get() = BrowserPreferences(app)

/**
 * Empty store, custom quick links too (TestStore.reset keeps them).
 */
internal fun resetStore(consent: Boolean) {
    TestStore.reset(consent)
    runBlocking { prefs.setCustomQuickLinks(null) }
}

/**
 * Lets pending store writes (session debounce, launch report id) and the collectors' re-reads
 * finish: a re-read of an older write can briefly put back older history or quick links.
 */
internal fun settleStore() = repeat(4) {
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
    Thread.sleep(30)
}

internal fun <T> awaitStored(flow: Flow<T>, condition: (T) -> Boolean) = await { condition(runBlocking { flow.first() }) }

/** First frame drawn, stored state read and restored. */
internal fun BrowserRule.startBrowser(): BrowserViewModel {
    TestStore.drawFirstFrame(this)
    val vm = TestStore.viewModel(activity)
    await { vm.didRestoreSession }
    return vm
}

internal fun BrowserRule.webView(): WebView {
    waitForIdle()
    fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return checkNotNull(find(activity.window.decorView))
}

internal fun BrowserRule.open(vm: BrowserViewModel, url: String): WebView {
    vm.loadUrl(url)
    return webView()
}

/** A second MainActivity (new view model), as at the next start, drawn once; destroyed after [block]. */
internal fun restarted(intent: Intent? = null, block: (BrowserViewModel) -> Unit) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    try {
        controller.get().window.decorView.viewTreeObserver.dispatchOnDraw()
        block(TestStore.viewModel(controller.get()))
        TestStore.idle()
    } finally {
        controller.pause().stop().destroy()
    }
}

/** Records the calls that reach the WebView's engine (find, stop...), which the shadow does not keep. */
internal fun WebView.recordCalls(): List<String> {
    val calls = mutableListOf<String>()
    val inner = ReflectionHelpers.getField<Any>(this, "mProvider")
    val type = WebViewProvider::class.java
    ReflectionHelpers.setField(this, "mProvider", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        calls += method.name + args.orEmpty().joinToString(",", "(", ")")
        method.invoke(inner, *args.orEmpty())
    })
    return calls
}

/** Robolectric has no WebView engine for FileChooserParams.parseResult: this one gives the picked uri on RESULT_OK. */
internal fun withFileChooserEngine(block: () -> Unit) {
    val loader = WebViewFactoryProvider::class.java.classLoader
    val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
        (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
    val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
    ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    try {
        block()
    } finally {
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
    }
}
