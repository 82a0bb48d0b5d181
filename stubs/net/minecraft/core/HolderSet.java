// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    static <T> HolderSet<T> direct(List<Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> holders) implements HolderSet<T> {
        @Override public Stream<Holder<T>> stream() { return holders.stream(); }
        @Override public Iterator<Holder<T>> iterator() { return holders.iterator(); }
    }

    final class Named<T> implements HolderSet<T> {
        private final List<Holder<T>> holders;

        /**
         * The game's Named is bound to a tag key, while this stub only holds a copy of the given
         * list.
         */
        public Named(List<Holder<T>> holders) { this.holders = List.copyOf(holders); }

        @Override public Stream<Holder<T>> stream() { return holders.stream(); }
        public int size() { return holders.size(); }
        @Override public Iterator<Holder<T>> iterator() { return holders.iterator(); }
    }
}
