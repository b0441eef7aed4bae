/*
 * Keeps the model's login state in step with stored values and drops values that fail the
 * usability check.
 */
package com.telvovex.MiniBrowser.browser

import kotlinx.coroutines.flow.FlowCollector

internal class LoginStateCollector(
    private val model: BrowserViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // 读到的登录态不可用时按空处理，并清掉持久化的值。
        val usable = value?.takeIf { isUsableBrowserLoginState(it) }
        model.browserLoginState = usable
        // A null value is already empty, so storage is cleared only for a rejected non-null value.
        if (value != null && usable == null) {
            model.preferences.setPendingBrowserLoginState(null)
        }
    }
}
