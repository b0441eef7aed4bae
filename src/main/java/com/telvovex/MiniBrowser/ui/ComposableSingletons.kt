/*
 * Holds the fixed pieces of the browser's Compose UI as lambda values on one object, so each
 * label, icon and list item exists once and is handed by reference to composables that take
 * content slots. The receiver type of each lambda matches the slot it fills: RowScope for button
 * content, ColumnScope for a card body, LazyItemScope for a lazy-list item, and a plain or
 * Color-taking lambda for icon and text slots. None of the lambdas keeps state; what they share
 * are the colour and size values such as PrimaryBlue, DarkGray, LightBorder and
 * ToolbarLabelIconSize, read each time they compose. A few values nest others, so the appearance
 * and privacy items build on section contents held in the same object.
 */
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
 * Each lambda is created once, when the object initialises, so a parent that receives one as a
 * parameter gets the same reference on every recomposition rather than a new lambda each time.
 */
public object ComposableSingletons {
  /**
   * Fills a required content slot with nothing; invoking it emits no UI at all.
   */
  internal val EmptyContent: @Composable () -> Unit = {
    // Intentionally empty content.
  }

  /**
   * fillMaxSize plus safeDrawingPadding keeps the title clear of system bars and cutouts, and
   * TopCenter with a 36.dp top padding pins it near the top of that area instead of centring it
   * vertically.
   */
  internal val ConsentTitle: @Composable () -> Unit = {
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

  /**
   * The RowScope receiver lets these be passed directly as button content; the bracket characters
   * are part of the string, unlike the profile versions further down.
   */
  internal val PrivacyPolicyLinkText: @Composable RowScope.() -> Unit = {
    Text(text = "《隐私政策》", color = PrimaryBlue)
  }

  internal val UserAgreementLinkText: @Composable RowScope.() -> Unit = {
    Text(text = "《用户协议》", color = PrimaryBlue)
  }

  /**
   * The decline and accept labels set no colour, so they take the content colour of whatever
   * button composes them.
   */
  internal val DeclineButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "拒绝")
  }

  internal val AcceptButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "同意")
  }

  /**
   * maxLines = 1 keeps the cancel label from wrapping onto a second line when the row is narrow.
   */
  internal val AddressCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = PrimaryBlue, maxLines = 1)
  }

  /**
   * The toolbar's back arrow. Like ArrowIconTint, the caller picks only the colour (faded when
   * there is no page to go back to); the size stays fixed at ToolbarLabelIconSize.
   */
  internal val BackToolbarIcon: @Composable (Color) -> Unit = { tint ->
    ArrowIcon(right = false, tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
  }

  /**
   * The toolbar's forward arrow, the same pattern pointing right.
   */
  internal val ForwardToolbarIcon: @Composable (Color) -> Unit = { tint ->
    ArrowIcon(right = true, tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
  }

  /**
   * Same pattern as the other Color-taking lambdas: the toolbar's home icon.
   */
  internal val HomeToolbarIcon: @Composable (Color) -> Unit = { tint ->
    HomeIcon(tint = tint, modifier = Modifier.size(ToolbarLabelIconSize))
  }

  /**
   * Unlike the back, forward and home icons, this one takes no tint parameter: its colour is fixed
   * to ToolbarTextColor and it is sized with ToolbarIconSize rather than ToolbarLabelIconSize.
   */
  internal val MoreToolbarIcon: @Composable () -> Unit = {
    MoreIcon(tint = ToolbarTextColor, modifier = Modifier.size(ToolbarIconSize))
  }

  /**
   * Menu entries come as text and icon pairs; the text sets no style, so the menu item decides it.
   */
  internal val MenuForwardText: @Composable () -> Unit = {
    Text(text = "前进")
  }

  /**
   * All six menu icons here are DarkGray at 18.dp, so the entries line up; changing one size alone
   * would misalign that row.
   */
  internal val MenuForwardIcon: @Composable () -> Unit = {
    ArrowIcon(right = true, tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val MenuHomeText: @Composable () -> Unit = {
    Text(text = "首页")
  }

  internal val MenuHomeIcon: @Composable () -> Unit = {
    HomeIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val MenuBookmarkText: @Composable () -> Unit = {
    Text(text = "存书签")
  }

  internal val MenuBookmarkIcon: @Composable () -> Unit = {
    BookmarkIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val MenuCopyLinkText: @Composable () -> Unit = {
    Text(text = "复制链接")
  }

  internal val MenuCopyLinkIcon: @Composable () -> Unit = {
    CopyIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val MenuShareText: @Composable () -> Unit = {
    Text(text = "分享")
  }

  internal val MenuShareIcon: @Composable () -> Unit = {
    ShareIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  internal val MenuProfileText: @Composable () -> Unit = {
    Text(text = "个人中心")
  }

  internal val MenuProfileIcon: @Composable () -> Unit = {
    PersonIcon(tint = DarkGray, modifier = Modifier.size(18.dp))
  }

  /**
   * The find bar's placeholder, search icon and clear icon all use Color.Gray, the icons at 18.dp.
   */
  internal val FindPlaceholderText: @Composable () -> Unit = {
    Text(text = "在页内查找...", color = Color.Gray)
  }

  internal val FindSearchIcon: @Composable () -> Unit = {
    SearchIcon(tint = Color.Gray, modifier = Modifier.size(18.dp))
  }

  internal val FindClearIcon: @Composable () -> Unit = {
    CloseIcon(tint = Color.Gray, modifier = Modifier.size(18.dp))
  }

  /**
   * Only the weight is set; colour comes from the enclosing button.
   */
  internal val FindDoneButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "完成", fontWeight = FontWeight.SemiBold)
  }

  /**
   * The 24.dp spacer comes first so the header starts below the top of the lazy list.
   */
  internal val HomeHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // The logo is drawn at 58.dp and clipped to a 14.dp rounded square; ContentScale.Fit
        // scales the whole drawable inside without cropping, and the null contentDescription marks
        // it as decoration for accessibility services.
        Image(
            painter = painterResource(R.drawable.telvovex_logo),
            contentDescription = null,
            modifier = Modifier.size(58.dp).clip(RoundedCornerShape(14.dp)),
            contentScale = ContentScale.Fit,
        )
        // maxLines = 1 keeps the name on a single line beside the logo, with the 40.sp lineHeight
        // overriding the headlineLarge value.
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

  internal val AddressPlaceholderText: @Composable () -> Unit = {
    Text(text = "搜索或输入网址", color = Color.Gray)
  }

  internal val QuickLinkDialogIcon: @Composable () -> Unit = {
    AddIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val ManageQuickLinksIcon: @Composable () -> Unit = {
    SlidersIcon(tint = Color.Gray, modifier = Modifier.size(20.dp))
  }

  /**
   * fillMaxSize on the row lets the enclosing card set the height, and CenterVertically centres
   * the badge and label within it.
   */
  internal val AddQuickLinkCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The 26.dp circle behind the 18.dp plus icon is PrimaryBlue at 12% alpha, leaving (26 − 18)
      // / 2 = 4.dp of tint around the icon on each side.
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

  /**
   * Profile row icons are all 20.dp and are told apart by tint; InfoIcon and SlidersIcon are
   * reused with different colours.
   */
  internal val AccountRowIcon: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val HistoryRowIcon: @Composable () -> Unit = {
    ClockRestoreIcon(tint = Color(0xFF7C3AED), modifier = Modifier.size(20.dp))
  }

  internal val ToolsRowIcon: @Composable () -> Unit = {
    SlidersIcon(tint = Color(0xFFF97316), modifier = Modifier.size(20.dp))
  }

  /**
   * Identical to ToolsRowIcon except for the tint.
   */
  internal val PreferencesRowIcon: @Composable () -> Unit = {
    SlidersIcon(tint = Color(0xFF16A34A), modifier = Modifier.size(20.dp))
  }

  /**
   * AlertRed marks destructive entries here and in ClearSiteDataRowIcon, ClearHistoryRowIcon,
   * CloseOtherTabsRowIcon and QuickLinkDeleteIcon.
   */
  internal val DeleteRowIcon: @Composable () -> Unit = {
    DeleteIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  internal val PrivacyRowIcon: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val AboutRowIcon: @Composable () -> Unit = {
    InfoIcon(tint = Color(0xFF4F46E5), modifier = Modifier.size(20.dp))
  }

  internal val InfoRowIcon: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  /**
   * A 16.dp spacer as the last lazy item leaves room below the final card; ProfileBottomSpacerItem
   * repeats it as a separate value.
   */
  internal val HomeBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  /**
   * These profile link texts drop the brackets of the consent versions and use bodySmall.
   */
  internal val ProfilePrivacyPolicyLinkText: @Composable RowScope.() -> Unit = {
    Text(
        text = "隐私政策",
        color = PrimaryBlue,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
  }

  internal val ProfileUserAgreementLinkText: @Composable RowScope.() -> Unit = {
    Text(
        text = "用户协议",
        color = PrimaryBlue,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
  }

  internal val WechatLoginButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "微信登录")
  }

  internal val QqLoginButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "QQ 登录")
  }

  internal val LogoutButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "退出登录")
  }

  internal val QuickLinkCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = PrimaryBlue)
  }

  internal val ProfileBackButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "返回",
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val ProfileBottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  /**
   * A single lazy item that composes EmptyProfileCard with a fixed title and message.
   */
  internal val EmptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
    EmptyProfileCard("暂无浏览历史", "你访问过的页面会显示在这里。")
  }

  /**
   * Uses the shared SectionTitle composable, unlike RecentlyClosedTitleItem, which styles its
   * heading inline.
   */
  internal val RecentVisitsTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("最近访问")
  }

  internal val ClearHistoryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "清除浏览历史",
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val NewTabRowIcon: @Composable () -> Unit = {
    AddIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val TabManagerRowIcon: @Composable () -> Unit = {
    TabsIcon(tint = Color(0xFF4F46E5), modifier = Modifier.size(20.dp))
  }

  internal val RestoreClosedTabRowIcon: @Composable () -> Unit = {
    ClockRestoreIcon(tint = Color(0xFFF97316), modifier = Modifier.size(20.dp))
  }

  internal val CloseOtherTabsRowIcon: @Composable () -> Unit = {
    CloseIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  internal val BackToHomeRowIcon: @Composable () -> Unit = {
    HomeIcon(tint = Color(0xFF16A34A), modifier = Modifier.size(20.dp))
  }

  internal val CopyLinkRowIcon: @Composable () -> Unit = {
    CopyIcon(tint = Color(0xFF7C3AED), modifier = Modifier.size(20.dp))
  }

  internal val BookmarkPageRowIcon: @Composable () -> Unit = {
    BookmarkIcon(tint = Color(0xFF0F766E), modifier = Modifier.size(20.dp))
  }

  internal val SharePageRowIcon: @Composable () -> Unit = {
    ShareIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val ManageQuickLinksRowIcon: @Composable () -> Unit = {
    HomeIcon(tint = Color(0xFF0F766E), modifier = Modifier.size(20.dp))
  }

  /**
   * Defined before AppearanceSectionItem, which reads it. A top-level val referenced before its
   * initialiser would be null at that point.
   */
  internal val AppearanceSectionContent: @Composable () -> Unit = {
    InfoPlainRow(
        title = "当前外观",
        value = "跟随系统",
    )
  }

  /**
   * Composes a SectionTitle, then ProfileSection filled with AppearanceSectionContent, then a gray
   * bodySmall note; the row's value is fixed text, and no toggle is composed here.
   */
  internal val AppearanceSectionItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("外观模式")
    ProfileSection(content = AppearanceSectionContent)
    Text(
        text = "Android 版本当前跟随系统浅色外观；后续如接入深色模式，这里会同步开放切换。",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = Color.Gray,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
  }

  internal val ClearSiteDataRowIcon: @Composable () -> Unit = {
    DeleteIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  internal val ClearHistoryRowIcon: @Composable () -> Unit = {
    ClockRestoreIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  /**
   * Three InfoPlainRow entries with a HorizontalDivider only between neighbours, so 3 rows get 2
   * dividers, each inset 16.dp and coloured LightBorder. The values are fixed strings, not read
   * from any setting.
   */
  internal val PrivacySectionContent: @Composable () -> Unit = {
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
   * Unlike AppearanceSectionItem, the heading goes through ProfileSection's title parameter
   * instead of a separate SectionTitle.
   */
  internal val PrivacySectionItem: @Composable LazyItemScope.() -> Unit = {
    ProfileSection(
        title = "隐私",
        content = PrivacySectionContent,
    )
  }

  /**
   * Same tint as PrivacyRowIcon, InfoRowIcon and AccountRowIcon; UserAgreementRowIcon differs only
   * in colour.
   */
  internal val PrivacyPolicyRowIcon: @Composable () -> Unit = {
    InfoIcon(tint = PrimaryBlue, modifier = Modifier.size(20.dp))
  }

  internal val UserAgreementRowIcon: @Composable () -> Unit = {
    InfoIcon(tint = Color(0xFF4F46E5), modifier = Modifier.size(20.dp))
  }

  internal val TabsDoneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * At 22.dp this plus icon is larger than the 20.dp row icons and the 18.dp badge icon.
   */
  internal val NewTabButtonIcon: @Composable () -> Unit = {
    AddIcon(tint = PrimaryBlue, modifier = Modifier.size(22.dp))
  }

  internal val CloseOtherTabsButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "关闭其他标签页",
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Styled inline with titleMedium, Bold and an 8.dp top padding to separate it from the items
   * above.
   */
  internal val RecentlyClosedTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "最近关闭",
        modifier = Modifier.padding(top = 8.dp),
        color = DarkGray,
        fontWeight = FontWeight.Bold,
        style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
    )
  }

  /**
   * DarkGray at 62% alpha and 17.dp makes the close icon lighter and smaller than the 20.dp row
   * icons.
   */
  internal val TabCloseIcon: @Composable () -> Unit = {
    CloseIcon(tint = DarkGray.copy(alpha = 0.62f), modifier = Modifier.size(17.dp))
  }

  /**
   * Same text and weight as TabsDoneButtonText and FindDoneButtonText; because they are separate
   * values, changing one screen's label leaves the others unchanged.
   */
  internal val QuickLinksDoneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * The field labels set no colour or style, so the slot that composes them decides both.
   */
  internal val QuickLinkNameLabelText: @Composable () -> Unit = {
    Text(text = "名称")
  }

  internal val QuickLinkUrlLabelText: @Composable () -> Unit = {
    Text(text = "网址")
  }

  internal val QuickLinkConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "确认添加")
  }

  /**
   * Only the weight is set, matching the other SemiBold action labels.
   */
  internal val ResetQuickLinksButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "恢复默认入口",
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * Same icon, tint and size as DeleteRowIcon, kept as its own value.
   */
  internal val QuickLinkDeleteIcon: @Composable () -> Unit = {
    DeleteIcon(tint = AlertRed, modifier = Modifier.size(20.dp))
  }

  /**
   * The bottom bar strings match MenuHomeText, MenuShareText and MenuProfileText but are separate
   * values, so editing the menu does not change the bar.
   */
  internal val BottomBarHomeText: @Composable () -> Unit = {
    Text(text = "首页")
  }

  internal val BottomBarShareText: @Composable () -> Unit = {
    Text(text = "分享")
  }

  internal val BottomBarProfileText: @Composable () -> Unit = {
    Text(text = "个人中心")
  }
}
