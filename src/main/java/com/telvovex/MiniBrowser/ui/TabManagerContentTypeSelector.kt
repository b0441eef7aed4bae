/*
 * Turns an item-based contentType function into an index-based one by reading items[index] first.
 */
package com.telvovex.MiniBrowser.ui

// 按索引取出条目，再交给 contentType 计算列表项的内容类型。
internal class TabManagerContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
