/*
 * Launches MainActivity from a cleared store with consent not accepted and fires the first frame
 * by hand. It then gathers every text in the semantics tree, prints them, saves a PNG of the
 * window, and checks that the view model reports consent as required and the four expected texts
 * are shown.
 */
package com.telvovex.MiniBrowser

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.browser.PrivacyConsentState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Also the README's start: launches MainActivity, lets it draw, prints the texts on screen and
 * writes target/start-screenshot.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    init {
        // Kotlin runs this before the compose property initializer declared below, so the activity
        // always starts against a store reset to consent false.
        TestStore.reset()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsConsentPageAfterFirstFrame() {
        TestStore.drawFirstFrame(compose)
        // The texts appear only after the manual first frame starts background initialization, so
        // this polls for up to 5000 ms rather than checking once.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty() }
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        // The unmerged tree gives each Text node its own strings instead of lists merged into
        // parent nodes.
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Screen texts: " + texts.joinToString(" | "))
        val decor = compose.activity.window.decorView
        // With GraphicsMode NATIVE, drawing the decor view fills the bitmap with real pixels, so
        // the saved PNG shows the screen.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-screenshot.png")
        // The relative path resolves against the test process's working directory, and PNG
        // compression ignores the quality value of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")

        assertEquals(PrivacyConsentState.Required, TestStore.viewModel(compose.activity).uiState.value.privacyConsentState)
        assertTrue(texts.containsAll(listOf("《隐私政策》", "《用户协议》", "拒绝", "同意")))
    }
}
