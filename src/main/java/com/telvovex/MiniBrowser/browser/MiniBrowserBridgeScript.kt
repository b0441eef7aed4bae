/*
 * Holds JavaScript to run in a page that installs a promise-based bridge over the native
 * MiniBrowserNativeBridge.postMessage channel. Pages send requests with call or post, and native
 * code answers by invoking MiniBrowserBridge._handleResponse with the matching requestId. A window
 * flag makes repeated runs of the script a no-op, and the environment object lets pages detect the
 * host.
 */
package com.telvovex.MiniBrowser.browser

/**
 * Single shared instance, so source is built once, with indentation stripped by trimIndent.
 */
object MiniBrowserBridgeScript {
    /**
     * call builds a requestId from the action, Date.now() and a random hex string, stores the
     * promise's resolve and reject under it, and posts the JSON payload. The entry is removed on
     * response, on timeout (60 s for auth.authorize, 30 s otherwise) or when the native object is
     * missing, so a late response is ignored. _handleResponse resolves with data when success is
     * truthy and otherwise rejects with error or a generic object. post sends without waiting. The
     * webkit.messageHandlers ioslogin and iosLogin shims turn such login messages into an iosLogin
     * action, accepting login or type and appid or appId.
     */
    val source: String = """
        (function() {
          if (window.__MiniBrowserBridgeInstalled) { return; }
          window.__MiniBrowserBridgeInstalled = true;

          window.MiniBrowserEnv = {
            isMiniBrowser: true,
            platform: 'Android',
            bridgeVersion: '1.0.0',
            appName: '黑兔浏览器'
          };

          var callbacks = {};
          var defaultTimeoutMs = 30000;

          function randomId(action) {
            return String(action || 'bridge') + '_' + Date.now() + '_' + Math.random().toString(16).slice(2);
          }

          function postMessage(payload) {
            if (!window.MiniBrowserNativeBridge || typeof window.MiniBrowserNativeBridge.postMessage !== 'function') {
              throw new Error('MiniBrowserBridge is unavailable');
            }
            window.MiniBrowserNativeBridge.postMessage(JSON.stringify(payload));
          }

          window.MiniBrowserBridge = window.MiniBrowserBridge || {};
          window.MiniBrowserBridge.version = '1.0.0';
          window.MiniBrowserBridge.call = function(action, data) {
            var requestId = randomId(action);
            var payload = { action: action, requestId: requestId, data: data || {} };
            return new Promise(function(resolve, reject) {
              var timeoutMs = action === 'auth.authorize' ? 60000 : defaultTimeoutMs;
              var timeoutId = setTimeout(function() {
                delete callbacks[requestId];
                reject({ code: 'timeout', message: 'Bridge request timed out', action: action, requestId: requestId });
              }, timeoutMs);

              callbacks[requestId] = { resolve: resolve, reject: reject, timeoutId: timeoutId };
              try {
                postMessage(payload);
              } catch (error) {
                clearTimeout(timeoutId);
                delete callbacks[requestId];
                reject(error);
              }
            });
          };

          window.MiniBrowserBridge.post = function(action, data, requestId) {
            postMessage({ action: action, requestId: requestId || randomId(action), data: data || {} });
          };

          window.MiniBrowserBridge._handleResponse = function(response) {
            if (!response || !response.requestId || !callbacks[response.requestId]) { return; }
            var callback = callbacks[response.requestId];
            delete callbacks[response.requestId];
            clearTimeout(callback.timeoutId);
            if (response.success) callback.resolve(response.data);
            else callback.reject(response.error || { code: 'unknown', message: 'Bridge request failed' });
          };

          if (!window.webkit) window.webkit = {};
          if (!window.webkit.messageHandlers) window.webkit.messageHandlers = {};
          window.webkit.messageHandlers.ioslogin = {
            postMessage: function(message) {
              var data = message || {};
              postMessage({
                action: 'iosLogin',
                requestId: randomId('iosLogin'),
                data: {
                  type: data.login || data.type,
                  callback: data.callback,
                  appid: data.appid || data.appId,
                  legacyCallback: true
                }
              });
            }
          };
          window.webkit.messageHandlers.iosLogin = window.webkit.messageHandlers.ioslogin;
        })();
    """.trimIndent()
}
