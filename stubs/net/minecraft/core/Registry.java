// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** An id <-> value map with tags. The default id (if any) answers get() for unknown ids. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
    private volatile String[] content;

    /** content: classes whose static init fills this registry; loaded before the first read. */
    public Registry(ResourceKey<? extends Registry<T>> key, String defaultId, String... content) {
        this.key = key;
        this.defaultId = defaultId == null ? null : ResourceLocation.parse(defaultId);
        this.content = content;
    }

    private Registry<T> filled() {
        if (content != null) fill();
        return this;
    }

    private synchronized void fill() {
        var classes = content;
        content = null;
        if (classes != null) for (String name : classes)
            try { Class.forName(name, true, Registry.class.getClassLoader()); } catch (ClassNotFoundException ignored) { }
    }

    /**
     * Any register call succeeds here while the id is new; the game freezes its built-in
     * registries after startup and then throws on a new entry.
     */
    public static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        ResourceLocation id = ResourceLocation.parse(name);
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + registry.key.location());
        var holder = new Holder.Reference<V>(registry, ResourceKey.create(registry.key, id), value);
        registry.byId.put(id, holder);
        registry.byValue.put(value, holder);
        return value;
    }

    /**
     * Tags are filled only through bind here; the game binds them from data-pack tag files when it
     * loads data.
     */
    @SafeVarargs
    public final void bind(TagKey<T> tag, T... values) { tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(List.of(values)); }

    public ResourceLocation getKey(T value) {
        var holder = filled().byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    public T get(ResourceLocation id) {
        var holder = id == null ? null : filled().byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : filled().byId.get(id)).map(Holder::value); }

    public boolean containsKey(ResourceLocation id) { return filled().byId.containsKey(id); }

    public Stream<T> stream() { return filled().byId.values().stream().map(Holder::value); }

    /** The registered holder of a value (an unregistered value gets a holder without key or tags). */
    public Holder<T> wrapAsHolder(T value) { var holder = filled().byValue.get(value); return holder != null ? holder : Holder.direct(value); }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        var values = filled().tags.get(tag);
        return values == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(values.stream().map(this::wrapAsHolder).toList()));
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return getTag(tag).<Iterable<Holder<T>>>map(set -> set).orElse(List.of()); }

    public Stream<TagKey<T>> getTagNames() { return filled().tags.keySet().stream(); }

    boolean tagged(TagKey<T> tag, T value) { var values = filled().tags.get(tag); return values != null && values.contains(value); }

    Stream<TagKey<T>> tagsOf(T value) { return filled().tags.entrySet().stream().filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey); }
}
