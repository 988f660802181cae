// Stand-in for Sable: one ticket on a sub-level: its type and key.
package dev.ryanhcode.sable.api.sublevel.ticket;

public record SubLevelLoadingTicket<T>(SubLevelLoadingTicketType<T> type, T key) {
}
