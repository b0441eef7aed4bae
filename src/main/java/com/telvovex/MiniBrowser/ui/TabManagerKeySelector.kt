/*
 * Turns an item-based key function into an index-based one by reading items[index] first.
 */
package com.telvovex.MiniBrowser.ui

// 按索引取出条目，再交给 key 计算列表项的 key。
internal class TabManagerKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
