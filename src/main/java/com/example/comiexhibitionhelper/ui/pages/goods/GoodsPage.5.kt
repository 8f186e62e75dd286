package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.service.smartTheme

/**
 * Tab selection lives in the caller's state, so it outlives this composable.
 */
@Composable
fun GoodsPageContent(
    selectedTab: MutableState<Int>,
    context: AppUIContext, discountVM: DiscountVM,
    navigateToDetail:(Int)->Unit,
    innerPadding: PaddingValues
) {
    Column(Modifier){
        // White strip covering the top inset
        Row(
            modifier = Modifier.height(innerPadding.calculateTopPadding()).background(Color.White).fillMaxWidth()
        ){
        }
        PrimaryTabRow(
            selectedTabIndex = selectedTab.value,
            containerColor = smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh, Color.White)
        ) {
            // Tab order must match the indices tested in the Crossfade below.
            Tab(
                modifier = Modifier.height(40.dp),
                selected =  selectedTab.value == 0, onClick = { selectedTab.value = 0 }
            ) {
                Text("商品")
            }
            Tab(
                modifier = Modifier.height(40.dp),
                selected =  selectedTab.value == 1, onClick = { selectedTab.value = 1 }
            ) {
                Text("折扣")
            }
        }
        // weight(1f) lets the list take all height left between the tab row and the two inset
        // strips, which keeps the bottom strip at the bottom.
        Row(
            modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 0.dp)
        ) {
            // Any index other than 0 shows the discount list, so a third tab needs its own branch
            // here. The fade runs whenever selectedTab changes, whether by a tab click or by the
            // caller.
            Crossfade(targetState = selectedTab.value, label = "goodsPageCrossfade") { tabIndex ->
                if (tabIndex == 0) {
                    GoodManageList()
                } else {
                    DiscountManageList(discountVM, navigateToDetail)
                }
            }

        }
        // White strip covering the bottom inset
        Row(
            modifier = Modifier.height(context.outerPadding.calculateBottomPadding()).background(Color.White).fillMaxWidth()
        ){

        }

    }

}
