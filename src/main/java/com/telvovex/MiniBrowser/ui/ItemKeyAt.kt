/*
 * Turns a per-item key function into a per-index function over a list of non-null items.
 */
package com.telvovex.MiniBrowser.ui

/**
 * 按索引取出列表项并计算其键。
 */
class ItemKeyAt(private val key: (item: Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
