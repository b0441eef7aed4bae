/*
 * Draws one closed tab as a white, rounded, bordered card inside a lazy list. The item is created
 * once with the list and the view model, then invoked for each index, which must be within the
 * list. A click passes the tab and the view model to tabClickAction, and TabCardContent draws the
 * card's body.
 */
package com.telvovex.MiniBrowser.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telvovex.MiniBrowser.browser.BrowserViewModel
import com.telvovex.MiniBrowser.browser.ClosedTab

internal class TabManagerItem(
    private val items: List<ClosedTab>,
    private val viewModel: BrowserViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val tab = items[index]

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    tabClickAction(viewModel, tab)
                },
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, LightBorder)
        ) {
            TabCardContent(tab)
        }
    }
}
