package com.telvovex.MiniBrowser.browser

import android.app.Application
import com.telvovex.MiniBrowser.stats.AppLaunchReporter

/**
 * 启动上报用的系统 ID，交给 AppLaunchReporter 结合偏好设置解析。
 */
internal suspend fun BrowserViewModel.resolveLaunchSystemId(application: Application): String =
    AppLaunchReporter.resolveSystemId(application, preferences)
