/*
 * Tests browser account login with QQ and WeChat through the real app. QQ's answer comes back as
 * an activity result. WeChat's answer is built in the SDK's response format and delivered to
 * WXEntryActivity, which needs a WeChat package installed on the shadow package manager and a
 * matching checksum. A login is tied to a pending state string that is stored before the auth
 * request and cleared once the account is stored. The tests also cover that state surviving a
 * restart, a stale state being cleared, and the ten-minute validity rule.
 */
package com.telvovex.MiniBrowser.login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvovex.MiniBrowser.TestStore
import com.telvovex.MiniBrowser.browser.BrowserLoginProvider
import com.telvovex.MiniBrowser.browser.BrowserLoginProvider.QQ
import com.telvovex.MiniBrowser.browser.BrowserLoginProvider.Wechat
import com.telvovex.MiniBrowser.browser.browserAccountStatusText
import com.telvovex.MiniBrowser.browser.decodeBrowserAccount
import com.telvovex.MiniBrowser.browser.isUsableBrowserLoginState
import com.telvovex.MiniBrowser.browser.newBrowserLoginState
import com.telvovex.MiniBrowser.storage.BrowserPreferences
import com.telvovex.MiniBrowser.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.b as WechatChecksum
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowserLoginTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    init {
        // Each test starts with privacy consent already accepted.
        TestStore.reset(consentAccepted = true)
    }

    /**
     * Decodes the stored account; null when none is stored.
     */
    private fun storedAccount() = decodeBrowserAccount(stored { browserAccount })

    /**
     * Completion needs all three together: the account stored for the provider, the pending state
     * cleared, and the ui showing the account. A check on only one of them could pass before the
     * others catch up.
     */
    private fun waitForAccount(provider: BrowserLoginProvider, run: AppRun) = waitFor("$provider account") {
        storedAccount()?.provider == provider && stored { pendingBrowserLoginState } == null &&
            run.vm.uiState.value.browserAccount?.provider == provider
    }

    /** What the WeChat SDK accepts as WeChat: the package com.tencent.mm with WeChat's certificate. */
    private fun installWechat() = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(WECHAT_CERT)) }
    )

    /**
     * Starts the login and takes the intent sent to the WeChat package; the returned value is the
     * state the SDK placed in the auth request, which the answer has to echo.
     */
    private fun startWechatLogin(run: AppRun): String {
        run.vm.startBrowserLogin(Wechat)
        waitFor("WeChat auth request") { shadowOf(app).peekNextStartedActivity() != null }
        val request = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", request.component?.packageName)
        return request.getStringExtra("_wxapi_sendauth_req_state")!!
    }

    /** WeChat's answer as its SDK sends it to <application id>.wxapi.WXEntryActivity. */
    private fun relayWechatResult(state: String, code: String) {
        // The same content string, SDK version 1 and sender package go into both the extras and
        // the checksum, so the SDK's check in WXEntryActivity matches.
        val content = "weixin://sendresp"
        val bundle = Bundle().also { SendAuth.Resp().apply { this.code = code; this.state = state }.toBundle(it) }
        val intent = Intent().setClassName(app, "${app.packageName}.wxapi.WXEntryActivity").putExtras(bundle)
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, 1)
            .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
            .putExtra(ConstantsAPI.CHECK_SUM, WechatChecksum.a(content, 1, "com.tencent.mm"))
        // The intent may resolve to an alias; then targetActivity names the real class, otherwise
        // the resolved activity itself must be WXEntryActivity.
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        assertEquals(WXEntryActivity::class.java.name, target?.targetActivity ?: target?.name)
        // WXEntryActivity is expected to be finishing by the end of create, having handled the
        // response.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun qqLoginAnsweredThroughActivityResultStoresAccountAndLogoutClearsIt() {
        val run = AppRun()
        run.vm.startBrowserLogin(QQ)
        waitFor("QQ auth request") { shadowOf(run.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(run.activity).nextStartedActivityForResult
        assertEquals(Tencent.REQUEST_LOGIN, request.requestCode)
        // A ret of 0 with an open id, a token and expires_in of 7776000 seconds, which is 90 days.
        val response = """{"ret":0,"openid":"qq-open-id","access_token":"token","expires_in":7776000}"""
        // Delivers the answer as the result of the request the activity itself started.
        shadowOf(run.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Tencent.EXTRA_RESPONSE, response))
        waitForAccount(QQ, run)
        assertEquals("qq-open-id", storedAccount()?.openId)
        with(run.vm.uiState.value) {
            assertEquals("已完成QQ授权", browserAccountStatusText(browserAccount))
            assertFalse(browserLoginInProgress)
        }

        // Logout removes the stored account, and the status text goes back to the login prompt.
        run.vm.logoutBrowserAccount()
        waitFor("account cleared") { stored { browserAccount } == null }
        assertEquals("点击登录浏览器账号 →", browserAccountStatusText(run.vm.uiState.value.browserAccount))
        run.close()
    }

    @Test
    fun wechatResultRelayedByWXEntryActivityCompletesPendingLogin() {
        installWechat()
        val run = AppRun()
        val state = startWechatLogin(run)
        // The state is stored before any answer arrives, which is what lets it outlive a restart.
        assertEquals(state, stored { pendingBrowserLoginState })
        relayWechatResult(state, "wx-code")
        waitForAccount(Wechat, run)
        assertEquals("已完成微信授权", browserAccountStatusText(run.vm.uiState.value.browserAccount))
        assertFalse(run.vm.uiState.value.browserLoginInProgress)
        run.close()
    }

    @Test
    fun pendingLoginStateSurvivesRestartAndStaleOneIsCleared() {
        // Issued 11 minutes ago, past the 10-minute window, so the next start clears it.
        val stale = newBrowserLoginState(Wechat, System.currentTimeMillis() - 11 * 60_000L)
        runBlocking { BrowserPreferences(app).setPendingBrowserLoginState(stale) }
        installWechat()
        val first = AppRun()
        waitFor("stale state cleared") { stored { pendingBrowserLoginState } == null }
        val state = startWechatLogin(first)
        waitFor("state stored") { stored { pendingBrowserLoginState } == state }
        // Closing lets the pending state's write land before the second launch.
        first.close()

        val second = AppRun()
        // The new view model reads the pending state back from the store, and the relayed answer
        // is still accepted.
        waitFor("state read back") { second.vm.browserLoginState == state }
        relayWechatResult(state, "wx-code")
        waitForAccount(Wechat, second)
        second.close()
    }

    @Test
    fun loginStateIsUsableForTenMinutesFromIssue() {
        // A fixed clock makes the window edges exact.
        val now = 1_700_000_000_000L
        val state = newBrowserLoginState(QQ, now)
        // Usable from issue time through exactly 600000 ms (10 minutes) after it; 1 ms past that,
        // or 1 ms before issue, fails.
        assertTrue(isUsableBrowserLoginState(state, now) && isUsableBrowserLoginState(state, now + 600_000))
        assertFalse(isUsableBrowserLoginState(state, now + 600_001))
        assertFalse(isUsableBrowserLoginState(state, now - 1))
        assertTrue(isUsableBrowserLoginState(newBrowserLoginState(Wechat, now), now))
        // Rejects a swapped provider tag, a dropped last character, and a state upper-cased except
        // for its lowercase prefix.
        assertFalse(isUsableBrowserLoginState(state.replace("_qq_", "_ab_"), now))
        assertFalse(isUsableBrowserLoginState(state.dropLast(1), now))
        assertFalse(isUsableBrowserLoginState(state.uppercase().replace("TELVOVEX_PROFILE_QQ", "telvovex_profile_qq"), now))
        assertFalse(isUsableBrowserLoginState(null, now))
    }

    private companion object {
        /**
         * Hex certificate bytes passed to Signature in installWechat.
         */
        const val WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
