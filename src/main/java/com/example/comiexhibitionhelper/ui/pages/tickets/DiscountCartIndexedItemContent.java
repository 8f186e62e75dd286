/*
 * Draws one discounted cart line by reading the DiscountTicketGood at the given index and passing
 * it to DiscountCartItem. The boxed invoke unboxes and forwards. The primitive overload builds
 * change bits for the scope and the index and lets the composer skip the line when they allow.
 */
package com.example.comiexhibitionhelper.ui.pages.tickets;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.example.comiexhibitionhelper.data.model.DiscountTicketGood;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class DiscountCartIndexedItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * The list is indexed with get on every call, so indices must stay within the list captured at
     * construction.
     */
    private final List<DiscountTicketGood> items;

    public DiscountCartIndexedItemContent(List<DiscountTicketGood> items) {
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
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, dirty, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            DiscountTicketGood discountTicketGood = items.get(index);
            // A replaceable group wraps the item call so its slots are kept apart from the
            // surrounding ones. startReplaceGroup and endReplaceGroup must stay paired, and the
            // early return comes only after the group ends.
            composer.startReplaceGroup(1371550377);
            ComposerKt.sourceInformation(composer, "C*199@8812L45:CartBottomSheet.kt#dpcjwl");
            CartBottomSheetKt.DiscountCartItem(discountTicketGood, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
