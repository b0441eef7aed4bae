/*
 * Draws one browsing-history entry as a tappable column with its title, URL and visit time.
 * Tapping the entry sends two calls to the view model: it first switches to the browser section
 * and then loads the entry's URL. The class takes the shape of a composable ColumnScope lambda, so
 * it can be passed wherever such content is expected.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovex.MiniBrowser.browser.BrowserHistoryItem
import com.telvovex.MiniBrowser.browser.BrowserViewModel

/**
 * Captures the view model and a single history item, so each entry shown needs its own instance.
 */
internal class ProfileHistoryItemContent(
    private val viewModel: BrowserViewModel,
    private val item: BrowserHistoryItem,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The modifier sets clickable before padding, so the tap target and ripple include the
        // 14dp inset as well as the text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The browser section is shown first so that the URL loaded on the next line
                    // opens in the visible browser view.
                    viewModel.showBrowserSection()
                    viewModel.loadUrl(item.url)
                }
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title is limited to one line and ends with an ellipsis, which keeps each row
            // short when a page title is long.
            Text(
                text = item.title,
                color = DarkGray,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.height(4.dp))
            // The URL may use two lines before it is cut with an ellipsis, because URLs are often
            // longer than titles.
            Text(
                text = item.url,
                color = Color.Gray,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(4.dp))
            // The stored millisecond timestamp is turned into display text by formatVisitedAt and
            // drawn at 72% alpha, below the URL.
            Text(
                text = formatVisitedAt(item.visitedAtMillis),
                color = Color.Gray.copy(alpha = 0.72f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
