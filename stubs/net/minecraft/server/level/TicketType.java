// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import java.util.Comparator;

/**
 * A kind of chunk ticket; a timeout above 0 lets a ticket lapse that many ticks after it was last added. Tickets are
 * told apart by their whole value, so the comparator (vanilla's ordering of same-type tickets) is not needed.
 */
public class TicketType<T> {
    private final String name;
    private final long timeout;

    private TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, long timeout) {
        return new TicketType<>(name, timeout);
    }

    public long timeout() { return timeout; }
    public String toString() { return name; }
}
