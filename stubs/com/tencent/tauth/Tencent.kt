// A stand-in for the QQ OpenSDK (com.tencent.tauth), which is not served from a registry. It holds
// only what QQLoginService calls.
package com.tencent.tauth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import org.json.JSONException
import org.json.JSONObject

/**
 * A sign-in service stand-in: [login] starts the QQ app's auth activity for a result, and
 * [onActivityResultData] hands that result to the listener.
 */
class Tencent private constructor(
    val appId: String,
    val authority: String
) {
    /**
     * Returns 0 once the auth activity is started, [ERROR_PERMISSION_NOT_GRANTED] before
     * setIsPermissionGranted(true), and [ERROR_QQ_NOT_INSTALLED] when no app takes the request.
     */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        if (!isPermissionGranted) return ERROR_PERMISSION_NOT_GRANTED
        val intent = Intent(ACTION_LOGIN)
            .putExtra(EXTRA_APP_ID, appId)
            .putExtra(EXTRA_SCOPE, scope)
        return try {
            activity.startActivityForResult(intent, REQUEST_LOGIN)
            0
        } catch (_: ActivityNotFoundException) {
            ERROR_QQ_NOT_INSTALLED
        }
    }

    companion object {
        /** The request code of the auth activity. */
        const val REQUEST_LOGIN = 11101
        const val ACTION_LOGIN = "com.tencent.tauth.action.LOGIN"
        const val EXTRA_APP_ID = "app_id"
        const val EXTRA_SCOPE = "scope"

        /**
         * The returned JSON text, e.g.
         * {"ret":0,"openid":"...","access_token":"...","expires_in":7776000}.
         */
        const val EXTRA_RESPONSE = "response"
        const val EXTRA_ERROR_CODE = "error_code"
        const val EXTRA_ERROR_MESSAGE = "error_message"
        const val EXTRA_ERROR_DETAIL = "error_detail"
        const val ERROR_PERMISSION_NOT_GRANTED = -19
        const val ERROR_QQ_NOT_INSTALLED = -20
        const val ERROR_BAD_RESPONSE = -4

        private var isPermissionGranted = false

        @JvmStatic
        fun createInstance(appId: String, context: Context, authority: String): Tencent {
            return Tencent(appId, authority)
        }

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean) {
            isPermissionGranted = granted
        }

        /**
         * Returns false for another request code. RESULT_OK with a JSON object in [EXTRA_RESPONSE]
         * goes to onComplete, RESULT_CANCELED to onCancel, and anything else to onError with the
         * error extras.
         */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean {
            if (requestCode != REQUEST_LOGIN) return false
            when (resultCode) {
                Activity.RESULT_CANCELED -> listener.onCancel()
                Activity.RESULT_OK -> {
                    val response = data?.getStringExtra(EXTRA_RESPONSE)
                    val json = try {
                        response?.let { JSONObject(it) }
                    } catch (_: JSONException) {
                        null
                    }
                    if (json != null) {
                        listener.onComplete(json)
                    } else {
                        listener.onError(UiError(ERROR_BAD_RESPONSE, "QQ 返回的数据无法解析", response))
                    }
                }
                else -> listener.onError(
                    UiError(
                        data?.getIntExtra(EXTRA_ERROR_CODE, resultCode) ?: resultCode,
                        data?.getStringExtra(EXTRA_ERROR_MESSAGE),
                        data?.getStringExtra(EXTRA_ERROR_DETAIL)
                    )
                )
            }
            return true
        }
    }
}
