/*
 * Renders one row of an indexed ticket list. It reads the Ticket at the given index and hands
 * LazyColumnSpacers two things: the index and a remembered composable built from
 * TicketListSpacerContent around that ticket. The boxed invoke unboxes and forwards. The primitive
 * overload gathers change bits for the scope and the index and lets the composer skip the row when
 * they allow.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.example.comiexhibitionhelper.data.model.Ticket;
import com.example.comiexhibitionhelper.ui.components.LazyColumnSpacersKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

public final class TicketListIndexedItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<Ticket> items;

    public TicketListIndexedItemContent(List<Ticket> items) {
        this.items = items;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma");
        int dirty;
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // The index is also passed on to LazyColumnSpacers, so its change bits recorded here feed
        // that call's flags as well.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            Ticket ticket = items.get(index);
            composer.startReplaceGroup(-754369480);
            ComposerKt.sourceInformation(composer, "C*392@18180L70,392@18157L93:StatisticsPage.kt#a8bkc1");
            // The flags argument moves the index's change bits from bits 4 to 6 of dirty down into
            // bits 1 to 3 and adds 0x30. For example, dirty 18 becomes 18 >> 3 = 2, then 2 & 0xe =
            // 2, then 2 | 0x30 = 50.
            LazyColumnSpacersKt.LazyColumnSpacers(index,
                    (Function2) ComposableLambdaKt.rememberComposableLambda(-2055541411, true,
                            new TicketListSpacerContent(ticket), composer, 54),
                    composer, (dirty & 0x7e) >> 3 & 0xe | 0x30);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
