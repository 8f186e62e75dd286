package com.example.comiexhibitionhelper.ui.pages.goods

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.example.comiexhibitionhelper.data.model.Good

// Bottom sheet with the two "add good" actions; each closes the sheet after running.
@Composable
private fun ColumnScope.GoodsSheetTop(
    onFirst:() -> Unit,
    onSecond:() -> Unit,
    sheetVisible : MutableState<Boolean>
){
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("新增物品 - 次要") },
        modifier = Modifier
            .clickable(onClick = {
                onFirst()
                sheetVisible.value = false
            }),
        leadingContent = {
            Icon(Icons.Default.Description, null)
        }
    )
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("新增物品 - 主要") },
        modifier = Modifier
            .clickable(onClick = {
                onSecond()
                sheetVisible.value = false
            }),
        leadingContent = {
            Icon(Icons.Default.FastForward, null)
        }
    )
    HorizontalDivider()
}

// Bottom sheet with the good actions; the set-related entries only show when
// exactly one good is present or exactly one good belongs to a set.
@Composable
private fun ColumnScope.GoodsSheetBottom(
    onFirst:() -> Unit,
    onSecond:() -> Unit,
    goods:State<SnapshotStateList<Good>>,
    onSelectGood:(String, String) -> Unit,
    onPick:(Good, String, Int) -> Unit,
    onThird:() -> Unit,
    sheetVisible: MutableState<Boolean>,
    showDialog: MutableState<Boolean>
){
    // An empty list fails both tests, so these four entries are hidden until there is at least one
    // good.
    if(goods.value.size == 1 || goods.value.filter { !it.setIds.isNullOrEmpty() }.size == 1){
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("分配物品给内部Set - 次要") },
            modifier = Modifier.clickable {
                onFirst(); sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.Autorenew, null)
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("分配物品给内部Set - 主要") },
            modifier = Modifier.clickable {
                onSecond(); sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.Loop, null)
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("选择GOOD为ListingSet的内部物品") },
            modifier = Modifier.clickable {
                // The only good, or otherwise the first one that belongs to a set
                val good =
                    if (goods.value.size == 1) goods.value.first() else goods.value.firstOrNull { !it.setIds.isNullOrEmpty() }
                // The uuid is preferred, and the numeric id as text is used only when the uuid is
                // null.
                val goodUuid = good?.uuid ?: good?.id.toString()
                // A missing name is passed on as an empty string, not null.
                val goodName = good?.name ?: ""
                onSelectGood(goodUuid, goodName)
                sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.FastForward, null)
            }
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("分配物品给内部Set") },
            modifier = Modifier.clickable {
                // Unlike the entry above, this prefers the first good that has no set yet, and
                // falls back to the first good of any kind.
                val good =
                    goods.value.firstOrNull { it.setIds.isNullOrEmpty() } ?: goods.value.firstOrNull()
                // Under the visibility test the list is non-empty here, so the log branch only
                // covers the list being empty.
                if (good != null) onPick(
                    good,
                    good.name ?: "?",
                    1
                ) else Log.d("GoodsPage", "无可挑选物品")
                // The sheet closes even when nothing was picked.
                sheetVisible.value = false
            },
            leadingContent = {
                Icon(Icons.Default.FastForward, null)
            }
        )
    }
    // The entries from here on are shown whatever the number of goods or sets.
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("选中物品上架") },
        modifier = Modifier.clickable {
            // Listing happens in the dialog, so this entry only opens it.
            showDialog.value = true
            sheetVisible.value = false
        },
        leadingContent = {
            Icon(Icons.Default.Loop, null)
        }
    )
    HorizontalDivider()
    ListItem(
        headlineContent = { Text("分配物品给内部Set - 替换库存") },
        modifier = Modifier.clickable {
            onThird()
            sheetVisible.value = false
        },
        leadingContent = {
            Icon(Icons.Default.AutoStories, null)
        }
    )
    HorizontalDivider()
}
