/*
 * Shows the catalog of goods as a swipe-to-refresh lazy list, filtered by the selected tags, where
 * tapping or adjusting an item changes the current ticket held in TicketsModel. GoodList collects
 * goods from GoodsModel and ticket lines plus selected tags from TicketsModel, then passes each
 * visible good, its matching ticket line and its action callbacks to GoodListItem. GoodListItem
 * works out the remaining stock from stock caches, set costs and discounted quantities, and writes
 * that figure back into the temp stock map for non-set goods. It draws either a compact card
 * ("normal") or a card with a quantity bar and edit dialog ("side"). Both composables get their
 * models from viewModel(), so they share the same model instances under the same owner.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.fastFirstOrNull
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.DiscountTicketGood
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodsModel
import com.example.comiexhibitionhelper.data.model.SetCost
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.service.calculateStorage
import com.example.comiexhibitionhelper.service.priceFormat
import com.example.comiexhibitionhelper.service.priceFormatNumber
import com.example.comiexhibitionhelper.service.smartTheme
import com.example.comiexhibitionhelper.ui.components.AnimateText
import com.example.comiexhibitionhelper.ui.components.GoodImage
import com.example.comiexhibitionhelper.ui.components.QuantityEditDialog
import com.example.comiexhibitionhelper.ui.components.RoundIcon
import com.example.comiexhibitionhelper.ui.components.SwipeRefreshBox
import com.example.comiexhibitionhelper.ui.components.SwipeableQuantityAdjuster
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Calculator
import compose.icons.fontawesomeicons.solid.Coins
import compose.icons.fontawesomeicons.solid.Warehouse
import compose.icons.fontawesomeicons.solid.YenSign

@Composable
fun GoodList(width: Float = 0.5f, mode: String = "normal", isKeyboardOpen: Boolean = false) {
    val tick: TicketsModel = viewModel()
    val goodModel: GoodsModel = viewModel()
    // The scroll state lives in GoodsModel rather than in a remember block, so the list position
    // is kept with the model instead of with this composable.
    val lazyListState = goodModel.goodListState
    val goodList by goodModel.goodList.collectAsState()
    val ticketGoodList by tick.ticketGoodList.collectAsState()
    val selectedTagList by tick.selectedTagList.collectAsState()

    // Built once per goodModel. The refresh box supplies an unload callback, which runs both as
    // getGoodList's callback and in finally, so the indicator is dismissed even when loading
    // fails. A non-null error is then passed to handleError.
    val onRefresh: (() -> Unit) -> Unit = remember(goodModel) {
        { unload ->
            goodModel.getGoodList { unload() }.finally { e ->
                unload()
                if (e != null) handleError(e)
            }
        }
    }

    SwipeRefreshBox(onRefresh, width = width) {
        val modifier = Modifier
            .fillMaxWidth(width)
            .fillMaxHeight()
        LazyColumn(
            modifier = modifier,
            state = lazyListState,
            contentPadding = PaddingValues(
                start = if (mode == "side") 10.dp else 5.dp,
                top = 10.dp,
                end = 5.dp,
                bottom = 10.dp
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(
                items = goodList.filter {
                    // An empty selection shows every good. Otherwise a good must carry all
                    // selected tags, matched by name, and a good with null tags is hidden.
                    // Example: with tags A and B selected, a good tagged only A is filtered out.
                    if (selectedTagList.isEmpty()) true
                    else selectedTagList.all { tag ->
                        it.tags?.any { goodTag -> goodTag.name == tag.name } ?: false
                    }
                },
                key = { it.id }
            ) {
                // This is a linear search over the ticket lines for each item. It gives null while
                // the good is not yet on the ticket.
                val ticketGood = ticketGoodList.fastFirstOrNull { ticketGood -> ticketGood.goodId == it.id }
                // Each callback is remembered with keys on what it captures, so items get stable
                // lambdas. The remove action is rebuilt whenever the matched ticket line changes.
                GoodListItem(
                    good = it,
                    layout = mode,
                    ticketGood = ticketGood,
                    onClick = remember(tick, it) { ItemAddAction(tick, it) },
                    addTicketGood = remember(tick) { ItemQuantityAction(tick) },
                    minusTicketGood = remember(ticketGood, tick) { ItemRemoveAction(ticketGood, tick) },
                    isKeyboardOpen = isKeyboardOpen
                )
            }
        }
    }
}

/**
 * Draws one good and works out how many units can still be added. Stock comes from
 * calculateStorage for plain goods, or from the cheapest set's temp stock for set goods. It then
 * subtracts cached, set and discount usage and feeds the result to every add path as the upper
 * limit. In "side" layout it adds a swipe adjuster, a quantity bar with an optimistic local count,
 * and a dialog for typing an exact number; any other layout value gives a tappable card that adds
 * one unit.
 */
@Composable
fun GoodListItem(
    good: Good,
    layout: String,
    ticketGood: TicketGood?,
    onClick: () -> Unit,
    addTicketGood: (Good) -> Unit,
    minusTicketGood: (Good) -> Unit,
    isKeyboardOpen: Boolean = false
) {
    val tick: TicketsModel = viewModel()
    val goodModel: GoodsModel = viewModel()
    // A good counts as a set good when setIds is non-null and non-empty, so an empty string is
    // treated as a plain good.
    val isSetGood = good.setIds.isNullOrEmpty().not()
    val stockCache by tick.stockCacheMap.collectAsState()
    val tempStock by tick.tempStockMap.collectAsState()

    var openDialog by remember { mutableStateOf(false) }
    var storage = 0
    // For plain goods, -1 marks that no set was chosen. For set goods, the comma-separated ids are
    // parsed and paired with their tempStock value (a missing entry counts as 0), then sorted
    // ascending by that value.
    val setIdBetterCombination = if (isSetGood.not()) {
        storage = calculateStorage(good.stock, good.ticketGoods ?: listOf())
        -1
    } else {
        // The set with the lowest cost decides the available stock
        val setCosts = (good.setIds?.split(",") ?: listOf()).map { setId ->
            SetCost(setId.toInt(), tempStock[setId.toInt()] ?: 0)
        }.sortedWith(remember { Comparator<SetCost> { a, b -> a.cost - b.cost } })
        // Example: setIds "3,5" with tempStock {3: 4, 5: 2} sorts to [(5,2), (3,4)], which gives
        // storage 2 and chosen set id 5.
        storage = setCosts[0].cost
        setCosts[0].id
    }

    // The cache is keyed by good id for plain goods and by the chosen set id for set goods. A
    // missing key counts as 0, and a positive value later turns the stock figure red.
    val currentGoodStock = if (isSetGood.not()) {
        stockCache[good.id] ?: 0
    } else {
        stockCache[setIdBetterCombination] ?: 0
    }

    val setCost = goodModel.getSetCost(good.id)

    // Adds up the quantities of every discount ticket line that refers to this good.
    val discountGoodsCount = tick.discountTicketGoods.value
        .filter { discountTicketGood: DiscountTicketGood -> discountTicketGood.goodId == good.id }
        .sumOf { discountTicketGood -> discountTicketGood.number }
    // For plain goods, everything already taken is subtracted and the result is floored at 0.
    // Example: storage 10, cached 2, setCost 3 and discount 1 give 4, while storage 5 with 7 taken
    // gives 0. Set goods only floor the cheapest set's value.
    val goodStock = if (isSetGood.not()) {
        (storage - (currentGoodStock + setCost + discountGoodsCount)).coerceAtLeast(0)
    } else {
        storage.coerceAtLeast(0)
    }
    // This write runs on every composition and only for plain goods. Set goods read tempStock
    // using the ids in their setIds.
    if (isSetGood.not()) tick.setTempStock(good.id, goodStock)

    if (layout == "side") {
        // A local display count that starts at the ticket quantity. The swipe gesture and the +/-
        // buttons change it right away, and the effect below resets it whenever the stored number
        // changes.
        var tempContent by remember { mutableStateOf(ticketGood?.number ?: 0) }
        LaunchedEffect(ticketGood?.number) {
            tempContent = ticketGood?.number ?: 0
        }
        LaunchedEffect(Unit) {
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            // A positive value on a good with no ticket line adds the line first, then looks it up
            // again in ticketGoodList.value, because the new line exists only after addTicketGood.
            // Zero or less sets an existing line to 0 rather than removing it. onClick runs in
            // every case, and the positional arguments after value set the range 0..goodStock.
            SwipeableQuantityAdjuster(
                onValueChange = {
                    if (it > 0) {
                        if (ticketGood == null) {
                            addTicketGood(good)
                            tick.ticketGoodList.value.fastFirstOrNull { tix -> tix.goodId == good.id }?.let { tix -> tick.updateTicketGoodNumber(tix, it) }
                        } else {
                            tick.updateTicketGoodNumber(ticketGood, it)
                        }
                    } else if (ticketGood != null) {
                        tick.updateTicketGoodNumber(ticketGood, 0)
                    }
                    onClick()
                },
                value = ticketGood?.number ?: 0,
                0,
                goodStock,
                onQuantityChange = { tempContent = it }
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // A tap adds one unit only while stock remains. For set goods it also
                            // raises the stock cache of every listed set id by one, so the
                            // consumed count matches the addition.
                            if (goodStock != 0) {
                                addTicketGood(good)
                                if (isSetGood) good.setIds?.split(",")?.forEach { setId -> tick.setStockCache(setId.toInt(), (stockCache[setId.toInt()] ?: 0) + 1) }
                                onClick()
                            }
                        },
                    shape = RoundedCornerShape(4.dp),
                    shadowElevation = 3.dp,
                    color = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The image is drawn only for a non-empty img, and the text column takes
                        // the remaining width through weight.
                        if (!good.img.isNullOrEmpty()) GoodImage(good.img, 80.dp, 6.dp, Modifier.padding(6.dp))
                        Column(modifier = Modifier.weight(1f).padding(6.dp)) {
                            Text(text = good.name, modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE))
                            if (layout == "side") Spacer(modifier = Modifier.height(6.dp))
                            Row(modifier = Modifier.fillMaxWidth()) {
                                Row(modifier = Modifier.fillMaxWidth(0.5f), verticalAlignment = Alignment.CenterVertically) {
                                    RoundIcon(icon = FontAwesomeIcons.Solid.YenSign, color = Color(255, 143, 121))
                                    Text(text = priceFormat(good.price), modifier = Modifier.padding(start = 4.dp))
                                }
                                Row(modifier = Modifier.fillMaxWidth(1f), verticalAlignment = Alignment.CenterVertically) {
                                    RoundIcon(icon = FontAwesomeIcons.Solid.Warehouse, color = Color(255, 143, 121))
                                    Spacer(modifier = Modifier.padding(start = 4.dp))
                                    // The stock number turns to the error color as soon as any of
                                    // this stock is recorded in the cache; otherwise it keeps the
                                    // default color.
                                    AnimateText(
                                        target = goodStock,
                                        color = (currentGoodStock > 0).takeIf { it }?.let { MaterialTheme.colorScheme.error } ?: Color.Unspecified,
                                        animate = true
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Vertical divider line between the item card and the quantity bar
            Box(modifier = Modifier.fillMaxWidth().height(6.dp)) {
                Canvas(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
                    drawLine(
                        color = Color(228, 98, 7).copy(alpha = 0.6f),
                        start = Offset(size.width / 2, 0f),
                        end = Offset(size.width / 2, size.height),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }

            // While the keyboard is open, the bar itself is not clickable and shows explicit
            // buttons instead. Otherwise, tapping anywhere on the bar opens the quantity dialog.
            Surface(
                modifier = if (isKeyboardOpen) {
                    Modifier.fillMaxWidth().padding(top = 0.dp)
                } else {
                    Modifier.fillMaxWidth().padding(top = 0.dp).clickable { openDialog = true }
                },
                shape = RoundedCornerShape(4.dp),
                shadowElevation = 2.dp,
                color = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the local count rather than ticketGood.number, so optimistic changes
                    // appear before the ticket list updates.
                    Text(
                        text = "x $tempContent",
                        color = Color(228, 98, 7),
                        fontSize = 16.sp,
                        style = MaterialTheme.typography.titleLarge
                    )
                    if (isKeyboardOpen) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Enabled only while stock remains, and the handler checks again. It
                            // mirrors the card tap, including the set cache increments, and also
                            // bumps the local count.
                            QuantityIconButton(Icons.Filled.Add, enabled = goodStock > 0) {
                                if (goodStock > 0) {
                                    addTicketGood(good)
                                    if (isSetGood) good.setIds?.split(",")?.forEach { setId -> tick.setStockCache(setId.toInt(), (stockCache[setId.toInt()] ?: 0) + 1) }
                                    tempContent++
                                    onClick()
                                }
                            }
                            QuantityIconButton(
                                Icons.Filled.Remove,
                                enabled = tempContent > 0 && ticketGood != null,
                                containerColor = Color(0xFFD04A4A),
                                contentColor = Color.White
                            ) {
                                // Requires an existing ticket line and a positive local count. Set
                                // caches and the local count are both decremented and floored at
                                // 0, so repeated presses never go negative.
                                if (ticketGood != null && tempContent > 0) {
                                    minusTicketGood(good)
                                    if (isSetGood) good.setIds?.split(",")?.forEach { setId -> tick.setStockCache(setId.toInt(), maxOf(0, (stockCache[setId.toInt()] ?: 0) - 1)) }
                                    tempContent = maxOf(0, tempContent - 1)
                                    onClick()
                                }
                            }
                            // While the keyboard is open this is the only way to reach the dialog,
                            // because the bar's own click handler is dropped.
                            QuantityIconButton(FontAwesomeIcons.Solid.Calculator) { openDialog = true }
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RoundIcon(icon = FontAwesomeIcons.Solid.Coins, color = Color(228, 98, 7))
                            Spacer(modifier = Modifier.padding(start = 4.dp))
                            // The subtotal is the ticket line's good price times the local count,
                            // or 0.0 when there is no line. Example: a price of 12.5 with a count
                            // of 3 shows 37.5.
                            AnimateText(
                                target = priceFormatNumber(ticketGood?.good?.let { it.price * tempContent } ?: 0.0),
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 14.sp,
                                animate = true
                            )
                        }
                    }
                }
            }
        }

        // The dialog starts at the stored quantity and is capped at goodStock. Confirming sets an
        // absolute number, adding the line first if needed by the same lookup as the swipe
        // handler. Deleting removes the line, and both actions close the dialog and call onClick.
        QuantityEditDialog(
            openDialog,
            ticketGood?.number ?: 0,
            goodStock,
            { openDialog = false },
            {
                if (ticketGood == null) {
                    addTicketGood(good)
                    tick.ticketGoodList.value.fastFirstOrNull { tix -> tix.goodId == good.id }?.let { tix -> tick.updateTicketGoodNumber(tix, it) }
                } else {
                    tick.updateTicketGoodNumber(ticketGood, it)
                }
                openDialog = false
                onClick()
            },
            {
                if (ticketGood != null) tick.removeTicketGood(ticketGood)
                openDialog = false
                onClick()
            }
        )
    } else {
        // In the compact layout the image sits on top. A tap adds one unit under the same stock
        // check and set cache increments as the side card, but there is no quantity bar or dialog.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    if (goodStock != 0) {
                        addTicketGood(good)
                        if (isSetGood) good.setIds?.split(",")?.forEach { setId -> tick.setStockCache(setId.toInt(), (stockCache[setId.toInt()] ?: 0) + 1) }
                        onClick()
                    }
                },
            shape = RoundedCornerShape(4.dp),
            shadowElevation = 3.dp,
            color = smartTheme(MaterialTheme.colorScheme.surface, Color.White)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                if (!good.img.isNullOrEmpty()) {
                    GoodImage(
                        good.img,
                        100.dp,
                        6.dp,
                        Modifier
                            .fillMaxWidth()
                            .padding(6.dp)
                            .align(Alignment.CenterHorizontally)
                    )
                }
                Column(modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 6.dp)) {
                    Text(text = good.name, modifier = Modifier.basicMarquee(iterations = Int.MAX_VALUE))
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.fillMaxWidth(0.5f), verticalAlignment = Alignment.CenterVertically) {
                            RoundIcon(icon = FontAwesomeIcons.Solid.YenSign, color = Color(255, 143, 121))
                            Text(text = priceFormat(good.price), modifier = Modifier.padding(start = 4.dp))
                        }
                        Row(modifier = Modifier.fillMaxWidth(1f), verticalAlignment = Alignment.CenterVertically) {
                            RoundIcon(icon = FontAwesomeIcons.Solid.Warehouse, color = Color(255, 143, 121))
                            Spacer(modifier = Modifier.padding(start = 4.dp))
                            AnimateText(
                                target = goodStock,
                                color = (currentGoodStock > 0).takeIf { it }?.let { MaterialTheme.colorScheme.error } ?: Color.Unspecified,
                                animate = true
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 28dp filled button with a 14dp icon. The disabled colors come from the enabled ones at lower
 * alpha, so a disabled red remove button still looks red but faded.
 */
@Composable
private fun QuantityIconButton(
    icon: ImageVector,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    onClick: () -> Unit
) {
    FilledIconButton(
        modifier = Modifier.size(28.dp),
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.4f),
            disabledContentColor = contentColor.copy(alpha = 0.6f)
        )
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
    }
}
