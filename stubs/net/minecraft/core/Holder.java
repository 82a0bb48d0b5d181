// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    Stream<TagKey<T>> tags();

    static <T> Holder<T> direct(T value) { return new Reference<>(null, null, value); }

    /** A value, its key (may be null for a direct holder) and the registry it is in (may be null). */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final ResourceKey<T> key;
        private final T value;

        public Reference(Registry<T> registry, ResourceKey<T> key, T value) { this.registry = registry; this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public boolean is(TagKey<T> tag) { return registry != null && registry.tagged(tag, value); }
        @Override public Stream<TagKey<T>> tags() { return registry == null ? Stream.empty() : registry.tagsOf(value); }
        @Override public String toString() { return "Reference{" + (key == null ? "" : key.location()) + "=" + value + "}"; }
    }
}
