// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket; a timeout above 0 lets a ticket lapse that many ticks after it was last added. */
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, long timeout) {
        return new TicketType<>(name, comparator, timeout);
    }

    public Comparator<T> getComparator() { return comparator; }
    public long timeout() { return timeout; }
    public String toString() { return name; }
}
