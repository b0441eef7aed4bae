package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telvovex.MiniBrowser.R
import com.telvovex.MiniBrowser.browser.BrowserAddressDisplay
import com.telvovex.MiniBrowser.browser.BrowserTab
import com.telvovex.MiniBrowser.browser.BrowserViewModel
import com.telvovex.MiniBrowser.browser.ClosedTab
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.telvovex.MiniBrowser.ui.ComposableSingletons as S

internal val DarkGray = Color(0xFF1F2937)
internal val PrimaryBlue = Color(0xFF2563EB)
internal val AlertRed = Color(0xFFDC2626)
internal val LightBorder = Color(0xFFE5E7EB)
internal val ToolbarTextColor = Color(0xFF374151)
internal val ToolbarIconSize = 24.dp
internal val ToolbarLabelIconSize = 20.dp

/**
 * Every icon is a plain white placeholder shape tinted as the caller asks; callers name the colour
 * either `tint` or `color`.
 */
@Composable
private fun PlaceholderIcon(id: Int, color: Color, modifier: Modifier) {
    Image(painterResource(id), contentDescription = null, modifier = modifier, colorFilter = ColorFilter.tint(color))
}

/**
 * ic_arrow points right; the left arrow is the same shape turned round, and a disabled one fades.
 */
@Composable
internal fun ArrowIcon(
    modifier: Modifier = Modifier,
    right: Boolean = false,
    enabled: Boolean = true,
    tint: Color = DarkGray,
    color: Color = tint,
) = PlaceholderIcon(
    R.drawable.ic_arrow,
    if (enabled) color else color.copy(alpha = color.alpha * 0.35f),
    if (right) modifier else modifier.rotate(180f),
)

@Composable
internal fun AddIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_add, color, modifier)

@Composable
internal fun BookmarkIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_bookmark, color, modifier)

@Composable
internal fun ClockRestoreIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_clock_restore, color, modifier)

@Composable
internal fun CloseIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_close, color, modifier)

@Composable
internal fun CopyIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_copy, color, modifier)

@Composable
internal fun DeleteIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_delete, color, modifier)

@Composable
internal fun HomeIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_home, color, modifier)

@Composable
internal fun InfoIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_info, color, modifier)

@Composable
internal fun MoreIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_more, color, modifier)

@Composable
internal fun PersonIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_person, color, modifier)

@Composable
internal fun RefreshIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_refresh, color, modifier)

@Composable
internal fun SearchIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_search, color, modifier)

@Composable
internal fun ShareIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_share, color, modifier)

@Composable
internal fun SlidersIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_sliders, color, modifier)

@Composable
internal fun TabsIcon(modifier: Modifier = Modifier, tint: Color = DarkGray, color: Color = tint) =
    PlaceholderIcon(R.drawable.ic_tabs, color, modifier)

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = DarkGray,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/** A white bordered card, with an optional title above it. */
@Composable
internal fun ProfileSection(title: String? = null, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        title?.let { SectionTitle(it) }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, LightBorder),
        ) {
            content()
        }
    }
}

@Composable
internal fun InfoPlainRow(title: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        Text(text = title, modifier = Modifier.weight(1f), color = DarkGray)
        Text(text = value, color = Color.Gray)
    }
}

@Composable
internal fun EmptyProfileCard(title: String, body: String) {
    ProfileSection {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text = title, color = DarkGray, fontWeight = FontWeight.SemiBold)
            Text(text = body, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One open tab in the tab manager: tapping selects it, 关闭 closes it (not offered for the last tab). */
@Composable
internal fun CompactTabRow(
    tab: BrowserTab,
    active: Boolean,
    canClose: Boolean,
    onClose: () -> Unit,
    onSelect: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (active) PrimaryBlue.copy(alpha = 0.08f) else Color.White),
        border = BorderStroke(1.dp, if (active) PrimaryBlue else LightBorder),
    ) {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(text = tab.title, color = DarkGray, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    text = if (tab.isHome) "黑兔浏览器首页" else BrowserAddressDisplay.label(tab.url),
                    color = Color.Gray,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (canClose) {
                Row(Modifier.clickable(onClick = onClose).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    S.TabCloseIcon()
                    Text(text = "关闭", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** A recently closed card restores that tab. */
internal fun tabClickAction(viewModel: BrowserViewModel, tab: ClosedTab) {
    viewModel.restoreClosedTab(tab.id)
}

internal fun formatVisitedAt(visitedAtMillis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(visitedAtMillis))
