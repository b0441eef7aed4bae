/*
 * Tests the launch report against StubServer on a free local port, at three levels: the whole app,
 * AppLaunchReporter with a fake clock, and the pure AppLaunchReportRules. JUnit builds a new
 * instance for each test, so each test gets its own server and a freshly reset TestStore. tearDown
 * clears the system property and stops the server.
 */
package com.telvovex.MiniBrowser.stats

import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.login.AppRun
import com.telvovex.MiniBrowser.login.runMainLooperFor
import com.telvovex.MiniBrowser.login.waitFor
import com.telvovex.MiniBrowser.stats.AppLaunchReportRules as Rules
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import server.StubServer

@RunWith(AndroidJUnit4::class)
class LaunchReportTest {
    /**
     * Port 0 takes a free port. The config path is resolved against the working directory.
     */
    private val server = StubServer.start(0, Paths.get("stubs/server/config.json"))
    private val base = "http://127.0.0.1:${server.port()}"

    init {
        TestStore.reset()
    }

    @After
    fun tearDown() {
        System.clearProperty("telvovex.server")
        server.stop()
    }

    @Test
    fun appReportsAfterConsentWithLookedUpIpAndNotAgainAfterShortBackground() {
        System.setProperty("telvovex.server", base)
        val run = AppRun()
        run.vm.acceptPrivacyConsent()
        waitFor("launch report") { server.reports.size == 1 }
        val report = server.reports[0]
        assertTrue(report, Regex("""/Api/qhAppLog\.html\?appkey=YOUR_APP_KEY&sysid=[^&]+&userip=127\.0\.0\.1&os=az&ov=.*""").matches(report))
        // Going to CREATED and back to RESUMED is a short background, and after a second of looper
        // time the count must still be 1.
        run.scenario.moveToState(Lifecycle.State.CREATED)
        run.scenario.moveToState(Lifecycle.State.RESUMED)
        runMainLooperFor(1_000)
        assertEquals(1, server.reports.size)
        run.close()
    }

    @Test
    fun reporterReportsAgainOnlyAfterThirtyMinutesInBackground() {
        var now = 0L
        val reporter = AppLaunchReporter(
            endpointUrl = "$base/Api/qhAppLog.html",
            publicIpEndpoints = listOf("$base/missing", "$base/json"),
            systemIdProvider = { "device 1" },
            osVersionProvider = { "15" },
            currentTimeMillis = { now },
        )
        runBlocking {
            assertTrue(reporter.reportForegroundIfNeeded())
            assertFalse(reporter.reportForegroundIfNeeded())
            reporter.onAppBackground()
            // Worked case: one millisecond under the threshold gives no report. The next
            // onAppBackground starts a new interval, and adding exactly the threshold gives a
            // report, so the limit is inclusive.
            now += Rules.BACKGROUND_REPORT_THRESHOLD_MILLIS - 1
            assertFalse(reporter.reportForegroundIfNeeded())
            reporter.onAppBackground()
            now += Rules.BACKGROUND_REPORT_THRESHOLD_MILLIS
            assertTrue(reporter.reportForegroundIfNeeded())
        }
        assertEquals(2, server.reports.size)
        // "device 1" is form-encoded as device+1.
        assertEquals("/Api/qhAppLog.html?appkey=YOUR_APP_KEY&sysid=device+1&userip=127.0.0.1&os=az&ov=15", server.reports[1])
    }

    @Test
    fun reportRules() = with(Rules) {
        // With no prior report it reports. After one, a null background time gives no report and
        // exactly the threshold gives one.
        assertTrue(shouldReport(false, null))
        assertFalse(shouldReport(true, null))
        assertTrue(shouldReport(true, BACKGROUND_REPORT_THRESHOLD_MILLIS))

        assertNull(reportUrl(systemId = " ", userIp = "1.2.3.4", osVersion = "15"))
        assertNull(reportUrl(systemId = "9774D56D682E549C", userIp = "1.2.3.4", osVersion = "15"))
        // Worked case: the id is trimmed to 127 x's plus " y", then cut to 128 characters, which
        // leaves a trailing space sent as "+". The invalid IP becomes empty, the version is cut to
        // 32 nines, and the parameters follow the endpoint's own query with '&'.
        assertEquals(
            "https://s.example/r?k=1&appkey=YOUR_APP_KEY&sysid=${"x".repeat(127)}+&userip=&os=az&ov=${"9".repeat(32)}",
            reportUrl("https://s.example/r?k=1", " ${"x".repeat(127)} y", "300.1.1.1", osVersion = "9".repeat(40)),
        )

        assertEquals("fe80::1", validatedIpAddress(" fe80::1 "))
        assertNull(validatedIpAddress("1.2.3"))
        assertEquals("10.0.0.7", extractIpAddress("当前 IP：10.0.0.7  来自于：中国 1.1.1.1"))
        assertNull(extractIpAddress("1234.5.6.7"))

        // A padded string code is trimmed, 1.9 is truncated to 1, a boolean or a non-JSON body
        // gives null, and 0 is not success.
        assertEquals(1, parseResponseCode("""{"code":" 1 "}"""))
        assertEquals(1, parseResponseCode("""{"code":1.9}"""))
        assertNull(parseResponseCode("""{"code":true}"""))
        assertNull(parseResponseCode("<html>"))
        assertFalse(isSuccess(parseResponseCode("""{"code":0}""")))
    }
}
