package com.example.comiexhibitionhelper.ui.pages.ordermode

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.State

import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.model.TicketsModel
import com.example.comiexhibitionhelper.ui.pages.tickets.GoodListKt

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4

/**
 * Grid item body invoked per index. The changed bits cover scope in 0x6 and index in 0x30, and
 * dirty records what the composer reports for each.
 */
class GoodGridItemContent(
    private val items: List<Good>,
    private val layout: String,
    private val ticketsViewModel: TicketsModel,
    private val ticketGoodListDelegate: State<List<TicketGood>>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        ComposerKt.sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty: Int
        // A zero slot means the caller did not know, so the composer is asked. 0x4 or 0x20 means
        // changed, 0x2 or 0x10 means unchanged.
        if (changed and 0x6 == 0) {
            dirty = (if (composer.changed(scope)) 0x4 else 0x2) or changed
        } else {
            dirty = changed
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when the masked bits show everything unchanged (0x92); bit 0x1
        // forces it to run.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1117249557,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // index must be within items, or this throws.
            val good = items[index]
            composer.startReplaceGroup(26192956)
            ComposerKt.sourceInformation(
                composer,
                "C*193@8450L49,194@8541L38,195@8623L558,189@8275L989:OrderModeMainPage.kt#y8lrjv"
            )
            // Ticket entry for this good, if one exists
            val ticketGood: TicketGood? =
                ticketGoodListDelegate.value.find { it.goodId == good.id }

            ComposerKt.sourceInformationMarkerStart(composer, 1109230793, "CC(remember):OrderModeMainPage.kt#9igjgp")
            val itemClickInvalid = composer.changedInstance(ticketsViewModel) or composer.changedInstance(good)
            // The three remembered slots are read in this fixed order, so reordering or adding one
            // shifts which value each reads back.
            var onItemClick = composer.rememberedValue()
            // The click handler is rebuilt only when the view model or good instance changes, so
            // the child sees the same callback across recompositions.
            if (itemClickInvalid || onItemClick === Composer.Companion_2.getEmpty()) {
                onItemClick = GoodTicketClickAction(ticketsViewModel, good)
                composer.updateRememberedValue(onItemClick)
            }
            ComposerKt.sourceInformationMarkerEnd(composer)

            ComposerKt.sourceInformationMarkerStart(composer, 1109233694, "CC(remember):OrderModeMainPage.kt#9igjgp")
            val numberCallbackInvalid = composer.changedInstance(ticketsViewModel)
            var onNumberCallback = composer.rememberedValue()
            if (numberCallbackInvalid || onNumberCallback === Composer.Companion_2.getEmpty()) {
                onNumberCallback = GoodTicketAction2(ticketsViewModel)
                composer.updateRememberedValue(onNumberCallback)
            }
            ComposerKt.sourceInformationMarkerEnd(composer)

            ComposerKt.sourceInformationMarkerStart(composer, 1109236838, "CC(remember):OrderModeMainPage.kt#9igjgp")
            // ticketGood may be null; the handler is rebuilt when an entry appears or goes away.
            val checkCallbackInvalid = composer.changedInstance(ticketGood) or composer.changedInstance(ticketsViewModel)
            var onCheckCallback = composer.rememberedValue()
            if (checkCallbackInvalid || onCheckCallback === Composer.Companion_2.getEmpty()) {
                onCheckCallback = GoodTicketAction3(
                    ticketGood,
                    ticketsViewModel
                )
                composer.updateRememberedValue(onCheckCallback)
            }
            ComposerKt.sourceInformationMarkerEnd(composer)

            GoodListKt.GoodListItem(
                good,
                layout,
                ticketGood,
                onItemClick as Function0<*>,
                onNumberCallback as Function1<*, *>,
                onCheckCallback as Function1<*, *>,
                true,
                composer,
                0x180000 or Good.`$stable` or (TicketGood.`$stable` shl 6),
                0
            )
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Keeps the previous output for this item.
            composer.skipToGroupEnd()
        }
    }
}
