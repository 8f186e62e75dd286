/*
 * Renders one cell of a lazy grid of tickets: it reads the Ticket at the cell's index from the
 * captured list and draws it with TicketListItem. The boxed invoke unwraps its Integer arguments
 * and forwards to the primitive overload. That overload builds change bits for the scope and the
 * index, and the composer may skip the body when those bits allow it.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.example.comiexhibitionhelper.data.model.Ticket;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class TicketGridItemContent implements Function4<LazyGridItemScope, Integer, Composer, Integer, Unit> {
    /**
     * The list is read by index on every call, so any index the grid passes must be below its
     * size, or get throws.
     */
    private final List<Ticket> items;

    public TicketGridItemContent(List<Ticket> items) {
        this.items = items;
    }

    @Override
    public Unit invoke(LazyGridItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyGridItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq");
        int dirty;
        // When the caller leaves the scope's two bits at zero, the composer is asked directly: 4
        // marks the scope as changed and 2 as unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skipping needs the masked value to be exactly 146 (2 + 16 + 128) with bit 1 clear. For
        // example, changed 0 with both arguments unchanged gives dirty 2 | 16 = 18, so the first
        // argument is true.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1117249557, dirty, -1,
                        "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)");
            }
            Ticket item = items.get(index);
            composer.startReplaceGroup(-120364305);
            ComposerKt.sourceInformation(composer, "C*382@17815L22:StatisticsPage.kt#a8bkc1");
            StatisticsPageKt.TicketListItem(item, composer, Ticket.$stable);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
