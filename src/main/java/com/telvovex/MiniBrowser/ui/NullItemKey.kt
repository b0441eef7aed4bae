/*
 * Supplies a constant function whose (Any?) -> Any? shape matches ItemContentTypeAt's contentType
 * parameter.
 */
package com.telvovex.MiniBrowser.ui

/**
 * 对任意列表项都返回 `null`。
 */
class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
