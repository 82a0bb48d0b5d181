// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A list of items, each dropped in a uniform count between min and max; the stand-in knows the tables of the common mobs. */
public final class LootTable {
    public record Entry(String item, int min, int max) { }

    public static final LootTable EMPTY = new LootTable(List.of());
    /**
     * Only these eight entity tables exist, with fixed uniform counts, while the game loads its
     * tables from data packs.
     */
    private static final Map<String, LootTable> TABLES = Map.of(
            "minecraft:entities/cow", of(new Entry("minecraft:beef", 1, 3), new Entry("minecraft:leather", 0, 2)),
            "minecraft:entities/pig", of(new Entry("minecraft:porkchop", 1, 3)),
            "minecraft:entities/chicken", of(new Entry("minecraft:chicken", 1, 1), new Entry("minecraft:feather", 0, 2)),
            "minecraft:entities/sheep", of(new Entry("minecraft:mutton", 1, 2)),
            "minecraft:entities/zombie", of(new Entry("minecraft:rotten_flesh", 0, 2)),
            "minecraft:entities/skeleton", of(new Entry("minecraft:bone", 0, 2), new Entry("minecraft:arrow", 0, 2)),
            "minecraft:entities/spider", of(new Entry("minecraft:string", 0, 2)),
            "minecraft:entities/creeper", of(new Entry("minecraft:gunpowder", 0, 2)));
    private final List<Entry> entries;

    private LootTable(List<Entry> entries) { this.entries = entries; }

    private static LootTable of(Entry... entries) { return new LootTable(List.of(entries)); }

    public static LootTable get(ResourceLocation id) { return TABLES.getOrDefault(id.toString(), EMPTY); }

    public List<ItemStack> getRandomItems(Random random) {
        List<ItemStack> items = new ArrayList<>();
        for (Entry entry : entries) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.item())), entry.min() + random.nextInt(entry.max() - entry.min() + 1));
            if (!stack.isEmpty()) items.add(stack);
        }
        return items;
    }

    public void getRandomItems(LootParams params, java.util.function.Consumer<ItemStack> output) { getRandomItems(params.random).forEach(output); }

    /** Rolls the table into the container's free slots. */
    public static void fill(ResourceLocation id, Container container, Random random) {
        // Stacks fill the lowest empty slots in order and are skipped when none is left, whereas
        // the game's fill scatters them over random empty slots.
        for (ItemStack stack : get(id).getRandomItems(random))
            for (int slot = 0; slot < container.getContainerSize(); slot++)
                if (container.getItem(slot).isEmpty()) { container.setItem(slot, stack); break; }
    }
}
