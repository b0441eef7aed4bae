package com.telvovex.MiniBrowser.browser

import java.net.URLEncoder

/**
 * Stored by constant name (see setSearchEngine), so renaming a constant drops the stored choice
 * back to Bing.
 */
enum class SearchEngine(val title: String, private val queryUrlPrefix: String) {
    Bing("必应", "https://cn.bing.com/search?q="),
    Baidu("百度", "https://www.baidu.com/s?wd="),
    Sogou("搜狗", "https://www.sogou.com/web?query=");

    fun searchUrl(query: String): String = queryUrlPrefix + URLEncoder.encode(query, "UTF-8")
}
