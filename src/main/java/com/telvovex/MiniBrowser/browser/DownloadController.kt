/*
 * Downloads a URL into a cache subfolder on Dispatchers.IO and then offers the file through a
 * system share chooser using a FileProvider URI. download runs downloadToCache, which names the
 * file with suggestedFileName and uniqueFileName and streams the response to disk, and then
 * shareFile. It reports either success with the file name or the first thrown error through
 * onStatus, which is called on the IO thread.
 */
package com.telvovex.MiniBrowser.browser

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadController(
    private val application: Application,
    private val scope: CoroutineScope,
    private val onStatus: (String) -> Unit
) {
    fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        scope.launch(Dispatchers.IO) {
            val result = runCatching {
                val target = downloadToCache(url, userAgent, contentDisposition, mimeType)
                // Runs only after the file is fully written, so if sharing throws, the file stays
                // cached but a failure is reported.
                shareFile(target, mimeType)
                onStatus("下载完成:${target.name}")
            }
            result.exceptionOrNull()?.let { error ->
                onStatus("下载失败:${error.localizedMessage ?: "未知错误"}")
            }
        }
    }

    private fun downloadToCache(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ): File {
        val downloadDir = File(application.cacheDir, "MiniBrowserDownloads").apply { mkdirs() }
        val baseName = suggestedFileName(url, contentDisposition, mimeType)
        val fileName = uniqueFileName(downloadDir, baseName)
        val target = File(downloadDir, fileName)

        // A non-HTTP URL such as file: fails this cast and ends in the failure message. Connecting
        // waits up to 15 s and each read up to 30 s, with no overall limit.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            if (!userAgent.isNullOrBlank()) {
                setRequestProperty("User-Agent", userAgent)
            }
        }

        connection.inputStream.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        return target
    }

    private fun shareFile(file: File, mimeType: String?) {
        // getUriForFile throws unless a FileProvider with this authority is declared and covers
        // the cache subfolder.
        val uri = FileProvider.getUriForFile(
            application,
            "${application.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, "保存或分享文件")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application.startActivity(chooser)
    }

    /**
     * For attachment; filename="report.pdf" the header gives report.pdf, while a filename*=
     * parameter fails the prefix test. Otherwise the last path segment is used: /files/a:b becomes
     * a-b, then a-b.pdf for application/pdf, since an extension is added only when the name has no
     * dot.
     */
    private fun suggestedFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        val dispositionName = contentDisposition
            ?.split(";")
            ?.firstOrNull { it.trim().startsWith("filename=", ignoreCase = true) }
            ?.substringAfter("=")
            ?.trim()
            ?.trim('"')
        val urlName = Uri.parse(url).lastPathSegment?.takeIf { it.isNotBlank() }
        val extensionFromMime = when (mimeType?.substringBefore(";")?.trim()?.lowercase()) {
            "application/pdf" -> "pdf"
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            "text/html" -> "html"
            "text/plain" -> "txt"
            else -> null
        }

        val base = dispositionName ?: urlName ?: "download"
        val cleaned = base.replace(Regex("[/\\\\:?%*|\"<>\\r\\n]+"), "-").trim().ifBlank { "download" }
        return if (cleaned.contains(".") || extensionFromMime == null) cleaned else "$cleaned.$extensionFromMime"
    }

    /**
     * Checks existence only once. On a clash the current millisecond count goes before the last
     * dot, so report.pdf becomes report-<millis>.pdf and readme becomes readme-<millis>.
     */
    private fun uniqueFileName(directory: File, name: String): String {
        if (!File(directory, name).exists()) return name
        val base = name.substringBeforeLast('.', name)
        val extension = name.substringAfterLast('.', "")
        val timestamp = System.currentTimeMillis()
        return if (extension.isBlank() || extension == name) "$base-$timestamp" else "$base-$timestamp.$extension"
    }
}
