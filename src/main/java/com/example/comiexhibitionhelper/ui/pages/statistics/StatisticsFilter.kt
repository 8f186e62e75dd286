package com.example.comiexhibitionhelper.ui.pages.statistics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.Statistics
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.service.formatDate

/**
 * The ticket filter that the drawer (StatisticsFilterCms) sets and that the ticket list and the
 * statistics read: the chosen days and goods. Nothing chosen lets every ticket through.
 */
class StatisticsFilterVM : ViewModel() {
    val days = mutableStateListOf<String>()
    val goodIds = mutableStateListOf<Int>()
}

/** The day ("yyyy-MM-dd", device time zone) a ticket was made on. */
private fun ticketDay(ticket: Ticket): String = formatDate(ticket.createTime).take(10)

/** Whether a ticket passes the filter: made on a chosen day, and holding one of the chosen goods. */
@Composable
fun useStatisticsFilter(): (Ticket) -> Boolean {
    val filter = viewModel<StatisticsFilterVM>()
    val days = filter.days.toList()
    val goodIds = filter.goodIds.toList()
    return { ticket ->
        (days.isEmpty() || ticketDay(ticket) in days) &&
            (goodIds.isEmpty() || ticket.ticketGoods.any { it.goodId in goodIds })
    }
}

@Composable
private fun FilterCheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label)
    }
}

private fun <T> MutableList<T>.toggle(value: T, on: Boolean) {
    if (on) add(value) else remove(value)
}

/** The filter drawer: the days that tickets were made on, and the goods. */
@Composable
fun StatisticsFilterCms() {
    val filter = viewModel<StatisticsFilterVM>()
    val tickets by viewModel<Statistics>().ticketList.collectAsState()
    val goods by viewModel<GoodsModel>().goodList.collectAsState()
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text("日期", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 6.dp))
        tickets.map(::ticketDay).distinct().sorted().forEach { day ->
            FilterCheckRow(day, day in filter.days) { filter.days.toggle(day, it) }
        }
        Text("商品", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 6.dp))
        goods.forEach { good ->
            FilterCheckRow(good.name, good.id in filter.goodIds) { filter.goodIds.toggle(good.id, it) }
        }
        TextButton(onClick = {
            filter.days.clear()
            filter.goodIds.clear()
        }) { Text("清除筛选") }
    }
}
