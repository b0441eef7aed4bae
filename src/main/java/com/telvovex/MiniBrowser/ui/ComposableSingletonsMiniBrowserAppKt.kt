package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovex.MiniBrowser.R

/**
 * Each member is a composable lambda that captures no state, kept as one shared instance. Callers
 * pass the same object on every recomposition, so lambda parameters compare equal and can be
 * skipped. Capturing a local here would break that sharing.
 */
public object `ComposableSingletons$MiniBrowserAppKt` {
  /**
   * Fills a required content slot while drawing nothing.
   */
  internal val `lambda$_103309028`: @Composable () -> Unit = {
    // Intentionally empty content.
  }

  /**
   * safeDrawingPadding keeps the title clear of status bar and cutout insets. The 36dp top padding
   * is added below those insets, not in place of them.
   */
  internal val `lambda$_178951919`: @Composable () -> Unit = {
    Box(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
      Text(
          text = "黑兔浏览器",
          modifier = Modifier.padding(top = 36.dp),
          color = DarkGray,
          fontWeight = FontWeight.Bold,
          style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
      )
    }
  }

  internal val `lambda$_1837774489`: @Composable RowScope.() -> Unit = {
    Text(text = "《隐私政策》", color = PrimaryBlue)
  }

  internal val `lambda$1310692894`: @Composable RowScope.() -> Unit = {
    Text(text = "《用户协议》", color = PrimaryBlue)
  }

  internal val `lambda$265694564`: @Composable RowScope.() -> Unit = {
    Text(text = "拒绝")
  }

  internal val `lambda$968910555`: @Composable RowScope.() -> Unit = {
    Text(text = "同意")
  }

  /**
   * maxLines = 1 keeps the label on one line in a narrow button instead of growing its height.
   */
  internal val `lambda$744030979`: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = PrimaryBlue, maxLines = 1)
  }

  /**
   * The toolbar's back arrow. Like ArrowIconTint, the caller picks only the colour (faded when
   * there is no page to go back to); the size stays fixed at ToolbarLabelIconSize.
   */
  internal val `lambda$_199692527`: @Composable (Color) -> Unit = { tint ->
    ArrowIcon(right = false, tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
  }

  /**
   * The toolbar's forward arrow, the same pattern pointing right.
   */
  internal val `lambda$3739386`: @Composable (Color) -> Unit = { tint ->
    ArrowIcon(right = true, tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
  }

  /**
   * Same pattern as the other Color-taking lambdas: the toolbar's home icon.
   */
  internal val `lambda$_69845192`: @Composable (Color) -> Unit = { tint ->
    HomeIcon(tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
  }

  /**
   * Uses the shared toolbar size and colour so it matches the other toolbar icons.
   */
  internal val `lambda$_1351858729`: @Composable () -> Unit = {
    MoreIcon(tint = ToolbarTextColor, modifier = Modifier.size(ToolbarIconSize))
  }

  internal val `lambda$2114334754`: @Composable () -> Unit = {
    Text(text = "前进")
  }

  internal val `lambda$14306789`: @Composable () -> Unit = {
    ArrowIcon(right = true, tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  /**
   * Menu entries come as label and icon pairs. Each icon is 18dp in DarkGray.
   */
  internal val `lambda$1813178557`: @Composable () -> Unit = {
    Text(text = "首页")
  }

  internal val `lambda$_933564736`: @Composable () -> Unit = {
    HomeIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val `lambda$_2044803687`: @Composable () -> Unit = {
    Text(text = "存书签")
  }

  internal val `lambda$_1537048932`: @Composable () -> Unit = {
    BookmarkIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val `lambda$_554234982`: @Composable () -> Unit = {
    Text(text = "复制链接")
  }

  internal val `lambda$_46480227`: @Composable () -> Unit = {
    CopyIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val `lambda$936333723`: @Composable () -> Unit = {
    Text(text = "分享")
  }

  internal val `lambda$1444088478`: @Composable () -> Unit = {
    ShareIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val `lambda$_1868064868`: @Composable () -> Unit = {
    Text(text = "个人中心")
  }

  internal val `lambda$_1360310113`: @Composable () -> Unit = {
    PersonIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  /**
   * The grey hint text and grey icons mark the find-in-page field as inactive until text is
   * entered.
   */
  internal val `lambda$1669502278`: @Composable () -> Unit = {
    Text(text = "在页内查找...", color = Color.Gray)
  }

  internal val `lambda$_506414043`: @Composable () -> Unit = {
    SearchIcon(tint = Color.Gray, modifier = Modifier.size(18.dp))
  }

  internal val `lambda$_1816194133`: @Composable () -> Unit = {
    CloseIcon(tint = Color.Gray, modifier = Modifier.size(18.dp))
  }

  internal val `lambda$1397551306`: @Composable RowScope.() -> Unit = {
    Text(text = "完成", fontWeight = FontWeight.SemiBold)
  }

  /**
   * One list item: a 24dp gap, then the logo and name side by side.
   */
  internal val `lambda$751079503`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // contentDescription is null because the app name is shown as text right beside the logo.
        // clip follows size so the 14dp corners round the final 58dp box.
        Image(
            painter = painterResource(R.drawable.telvovex_logo),
            contentDescription = null,
            modifier = Modifier.size(58.dp).clip(RoundedCornerShape(14.dp)),
            contentScale = ContentScale.Fit,
        )
        // lineHeight 40.sp overrides the headline style's own value. maxLines = 1 stops the name
        // wrapping next to the logo.
        Text(
            text = "黑兔浏览器",
            color = DarkGray,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 40.sp,
            maxLines = 1,
            style = androidx.compose.material3.MaterialTheme.typography.headlineLarge,
        )
      }
    }
  }

  internal val `lambda$_293346615`: @Composable () -> Unit = {
    Text(text = "搜索或输入网址", color = Color.Gray)
  }

  internal val `lambda$1559587377`: @Composable () -> Unit = {
    AddIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$1152490906`: @Composable () -> Unit = {
    SlidersIcon(tint = Color.Gray, modifier = Modifier.size(20.dp))
  }

  /**
   * fillMaxSize takes the caller's bounds, so the row's height comes from the enclosing container,
   * not from its content.
   */
  internal val `lambda$_1272037782`: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Modifier order matters: size, then clip, then background. This way the 12% blue tint fills
      // only the 26dp circle, where a background before clip would paint a square. The 18dp icon
      // leaves a 4dp ring on each side.
      Box(
          modifier =
              Modifier
                  .size(26.dp)
                  .clip(CircleShape)
                  .background(PrimaryBlue.copy(alpha = 0.12f)),
          contentAlignment = Alignment.Center,
      ) {
        AddIcon(tint = PrimaryBlue, modifier = Modifier.size(18.dp))
      }
      Text(
          text = "添加常用入口",
          color = DarkGray,
          fontWeight = FontWeight.SemiBold,
          style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
      )
    }
  }

  internal val `lambda$410405353`: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$996825760`: @Composable () -> Unit = {
    ClockRestoreIcon(tint = Color(0xFF7C3AED), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$173014945`: @Composable () -> Unit = {
    SlidersIcon(tint = Color(0xFFF97316), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_1675437462`: @Composable () -> Unit = {
    SlidersIcon(tint = Color(0xFF16A34A), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_1089017055`: @Composable () -> Unit = {
    DeleteIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_1912827870`: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$1558328611`: @Composable () -> Unit = {
    InfoIcon(tint = Color(0xFF4F46E5), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$533687019`: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  /**
   * A fixed 16dp spacer item gives the list top or bottom breathing room. Being its own item, it
   * scrolls with the content.
   */
  internal val `lambda$1997461261`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  internal val `lambda$1673345817`: @Composable RowScope.() -> Unit = {
    Text(
        text = "隐私政策",
        color = PrimaryBlue,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
  }

  internal val `lambda$1404606224`: @Composable RowScope.() -> Unit = {
    Text(
        text = "用户协议",
        color = PrimaryBlue,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
  }

  internal val `lambda$_2043426546`: @Composable RowScope.() -> Unit = {
    Text(text = "微信登录")
  }

  internal val `lambda$_653311419`: @Composable RowScope.() -> Unit = {
    Text(text = "QQ 登录")
  }

  internal val `lambda$_92609641`: @Composable RowScope.() -> Unit = {
    Text(text = "退出登录")
  }

  internal val `lambda$1018223232`: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = PrimaryBlue)
  }

  internal val `lambda$544797666`: @Composable RowScope.() -> Unit = {
    Text(
        text = "返回",
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val `lambda$_1652265204`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  /**
   * The empty-state card shown in place of history entries.
   */
  internal val `lambda$_1567494228`: @Composable LazyItemScope.() -> Unit = {
    EmptyProfileCard("暂无浏览历史", "你访问过的页面会显示在这里。")
  }

  internal val `lambda$1362493429`: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("最近访问")
  }

  internal val `lambda$_598059927`: @Composable RowScope.() -> Unit = {
    Text(
        text = "清除浏览历史",
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val `lambda$166538811`: @Composable () -> Unit = {
    AddIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_101181774`: @Composable () -> Unit = {
    TabsIcon(tint = Color(0xFF4F46E5), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$476013939`: @Composable () -> Unit = {
    ClockRestoreIcon(tint = Color(0xFFF97316), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$1053209652`: @Composable () -> Unit = {
    CloseIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$604434290`: @Composable () -> Unit = {
    HomeIcon(tint = Color(0xFF16A34A), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$1022989865`: @Composable () -> Unit = {
    CopyIcon(tint = Color(0xFF7C3AED), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$1657288874`: @Composable () -> Unit = {
    BookmarkIcon(tint = Color(0xFF0F766E), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_2003379413`: @Composable () -> Unit = {
    ShareIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_1369080404`: @Composable () -> Unit = {
    HomeIcon(tint = Color(0xFF0F766E), modifier = Modifier.size(20.dp))
  }

  /**
   * Defined before lambda$626745964, which reads it. A top-level val referenced before its
   * initialiser would be null at that point.
   */
  internal val `lambda$1884119286`: @Composable () -> Unit = {
    InfoPlainRow(
        title = "当前外观",
        value = "跟随系统",
    )
  }

  /**
   * Order is title, then the single-row section, then the explanatory note. The note sits outside
   * the section card with 4dp horizontal padding.
   */
  internal val `lambda$626745964`: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("外观模式")
    ProfileSection(content = `lambda$1884119286`)
    Text(
        text = "Android 版本当前跟随系统浅色外观；后续如接入深色模式，这里会同步开放切换。",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = Color.Gray,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
  }

  internal val `lambda$_342177944`: @Composable () -> Unit = {
    DeleteIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$76377631`: @Composable () -> Unit = {
    ClockRestoreIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  /**
   * Three rows with a divider only between neighbours: 3 rows, 2 dividers. Each divider is inset
   * 16dp to line up with the row text.
   */
  internal val `lambda$_1307846906`: @Composable () -> Unit = {
    InfoPlainRow(title = "浏览历史", value = "仅保存在本机")
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = LightBorder,
    )
    InfoPlainRow(title = "账号资料", value = "本机保存")
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = LightBorder,
    )
    InfoPlainRow(
        title = "第三方网页",
        value = "由各站点自行控制",
    )
  }

  /**
   * Title and rows stay together in one list item, so they scroll as a block.
   */
  internal val `lambda$_15662212`: @Composable LazyItemScope.() -> Unit = {
    ProfileSection(
        title = "隐私",
        content = `lambda$_1307846906`,
    )
  }

  internal val `lambda$606415012`: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$1024970587`: @Composable () -> Unit = {
    InfoIcon(tint = Color(0xFF4F46E5), modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_1356289273`: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val `lambda$429541666`: @Composable () -> Unit = {
    AddIcon(tint = PrimaryBlue, modifier = Modifier.size(22.dp))
  }

  internal val `lambda$1422141296`: @Composable RowScope.() -> Unit = {
    Text(
        text = "关闭其他标签页",
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * 8dp top padding separates this heading from the list items above it.
   */
  internal val `lambda$_1444827530`: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "最近关闭",
        modifier = Modifier.padding(top = 8.dp),
        color = DarkGray,
        fontWeight = FontWeight.Bold,
        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * Alpha 0.62 dims the close icon against its row so it reads as secondary.
   */
  internal val `lambda$278913535`: @Composable () -> Unit = {
    CloseIcon(tint = DarkGray.copy(alpha = 0.62f), modifier = Modifier.size(17.dp))
  }

  internal val `lambda$_874625413`: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val `lambda$1485715555`: @Composable () -> Unit = {
    Text(text = "名称")
  }

  internal val `lambda$_1471129396`: @Composable () -> Unit = {
    Text(text = "网址")
  }

  internal val `lambda$_2116753715`: @Composable RowScope.() -> Unit = {
    Text(text = "确认添加")
  }

  internal val `lambda$_1678753691`: @Composable RowScope.() -> Unit = {
    Text(
        text = "恢复默认入口",
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val `lambda$537427871`: @Composable () -> Unit = {
    DeleteIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$241522165`: @Composable () -> Unit = {
    Text(text = "首页")
  }

  internal val `lambda$_854020066`: @Composable () -> Unit = {
    Text(text = "分享")
  }

  internal val `lambda$_1640017956`: @Composable () -> Unit = {
    Text(text = "个人中心")
  }
}
