/*
 * Wraps one ticket's row as a content lambda that Compose can call. Each invoke either draws
 * TicketListItem for the held ticket or skips the whole group.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics;

import androidx.compose.runtime.Composer;

import com.example.comiexhibitionhelper.data.model.Ticket;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The content that TicketListIndexedItemContent hands LazyColumnSpacers: the row of one ticket.
 */
public final class TicketListSpacerContent implements Function2<Composer, Integer, Unit> {
    private final Ticket ticket;

    public TicketListSpacerContent(Ticket ticket) {
        this.ticket = ticket;
    }

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        // When shouldExecute returns false, skipToGroupEnd keeps what this group emitted before
        // instead of drawing the row again.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            StatisticsPageKt.TicketListItem(ticket, composer, Ticket.$stable);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
