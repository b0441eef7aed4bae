/*
 * Shows one recently closed tab as a padded row inside a column-based card, with a restore icon, a
 * two-line text block and a refresh icon. The text block takes the leftover width, so long titles
 * and addresses are cut to one line with an ellipsis while both icons keep fixed sizes.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telvovex.MiniBrowser.browser.ClosedTab

// 最近关闭标签卡片内容：恢复图标 + 标题/地址 + 刷新图标。
@Composable
internal fun ColumnScope.TabCardContent(
    tab: ClosedTab,
) {
    // Vertical centering lines up the 24dp and 18dp icons with the two text lines, and the 12dp
    // spacing separates all three children.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ClockRestoreIcon(
            color = PrimaryBlue,
            modifier = Modifier.size(24.dp),
        )
        // weight(1f) gives this column only the width that the icons and gaps leave over, so long
        // text ends in an ellipsis instead of pushing the refresh icon out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = tab.title,
                color = DarkGray,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Home tabs show a fixed label instead of their address; for any other tab a null url
            // becomes an empty string, which leaves the second line blank.
            Text(
                text = if (tab.isHome) "黑兔浏览器首页" else tab.url.orEmpty(),
                color = Color.Gray,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        RefreshIcon(
            color = Color.Gray,
            modifier = Modifier.size(18.dp),
        )
    }
}
