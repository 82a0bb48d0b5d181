// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements: a few of the story advancements, each earned by getting an item into the inventory. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        add("story/root", "minecraft:crafting_table");
        add("story/mine_stone", "minecraft:cobblestone");
        add("story/upgrade_tools", "minecraft:stone_pickaxe");
        add("story/smelt_iron", "minecraft:iron_ingot");
    }

    private void add(String path, String item) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        advancements.put(id, new AdvancementHolder(id, new Advancement(Map.of("get", new Criterion(CriteriaTriggers.INVENTORY_CHANGED, item)))));
    }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
