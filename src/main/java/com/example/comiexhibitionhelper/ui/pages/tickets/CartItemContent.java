/*
 * Draws one cart row. It takes the TicketGood at the row's index, reads the current stock-cache
 * and temporary-stock maps from their State holders, and passes them with two remembered callbacks
 * to CartItem. The increment callback is an AddTicketGoodAction and the decrement callback is a
 * RemoveOrDecrementTicketGoodAction. Each is rebuilt only when the model or the good instance
 * changes, so unchanged rows keep the same callback objects across recompositions. Change bits for
 * the scope and the index decide whether the row body runs at all.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import com.example.comiexhibitionhelper.data.model.TicketGood;
import com.example.comiexhibitionhelper.data.model.TicketsModel;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public final class CartItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<TicketGood> items;
    private final TicketsModel ticketsViewModel;
    /**
     * Both maps are read through getValue inside the row's group, so the row uses their current
     * values rather than values captured when this object was built.
     */
    private final State<Map<Integer, Integer>> stockCacheMapDelegate;
    private final State<Map<Integer, Integer>> tempStockMapDelegate;

    public CartItemContent(List<TicketGood> items, TicketsModel ticketsViewModel,
            State<Map<Integer, Integer>> stockCacheMapDelegate, State<Map<Integer, Integer>> tempStockMapDelegate) {
        this.items = items;
        this.ticketsViewModel = ticketsViewModel;
        this.stockCacheMapDelegate = stockCacheMapDelegate;
        this.tempStockMapDelegate = tempStockMapDelegate;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            TicketGood ticketGood = items.get(index);
            composer.startReplaceGroup(1053811700);
            ComposerKt.sourceInformation(composer, "C*175@7825L103,178@7964L442,170@7565L863:CartBottomSheet.kt#dpcjwl");
            Map<Integer, Integer> stockCacheMap = stockCacheMapDelegate.getValue();
            Map<Integer, Integer> tempStockMap = tempStockMapDelegate.getValue();

            // remember(ticketsViewModel, ticketGood)
            ComposerKt.sourceInformationMarkerStart(composer, 1419474807, "CC(remember):CartBottomSheet.kt#9igjgp");
            // The non-short-circuit | makes both changedInstance calls run every time, so the
            // composer sees the same sequence of checks on each pass.
            boolean incrementInvalid = composer.changedInstance(ticketsViewModel) | composer.changedInstance(ticketGood);
            Object incrementValue = composer.rememberedValue();
            // The remembered action is reused unless an input changed or the slot is still empty
            // on first composition; in either of those cases a fresh action is created and stored.
            if (incrementInvalid || incrementValue == Composer.Companion.getEmpty()) {
                incrementValue = new AddTicketGoodAction(ticketsViewModel, ticketGood);
                composer.updateRememberedValue(incrementValue);
            }
            Function0<Unit> onIncrement = (Function0<Unit>) incrementValue;
            ComposerKt.sourceInformationMarkerEnd(composer);

            // remember(ticketGood, ticketsViewModel)
            ComposerKt.sourceInformationMarkerStart(composer, 1419479594, "CC(remember):CartBottomSheet.kt#9igjgp");
            // This follows the same pattern as the increment slot, with the arguments checked in
            // the opposite order. Each remember block has its own slot, so the order of the blocks
            // must stay fixed.
            boolean decrementInvalid = composer.changedInstance(ticketGood) | composer.changedInstance(ticketsViewModel);
            Object decrementValue = composer.rememberedValue();
            if (decrementInvalid || decrementValue == Composer.Companion.getEmpty()) {
                decrementValue = new RemoveOrDecrementTicketGoodAction(ticketGood, ticketsViewModel);
                composer.updateRememberedValue(decrementValue);
            }
            Function0<Unit> onDecrement = (Function0<Unit>) decrementValue;
            ComposerKt.sourceInformationMarkerEnd(composer);

            // Flags of 0 leave every parameter's change bits unset, which is the case in which, as
            // above, the callee checks each argument itself.
            CartBottomSheetKt.CartItem(ticketGood, stockCacheMap, tempStockMap, ticketsViewModel,
                    onIncrement, onDecrement, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
