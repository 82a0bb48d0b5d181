// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.advancements;

import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The triggers the mod fires. Firing awards, to the player's progress (while it listens), every
 * criterion of the server's advancements that waits on this trigger with a matching subject.
 */
public class CriteriaTriggers {
    public static final Trigger LOCATION = new Trigger();
    public static final Trigger TICK = new Trigger();
    public static final Trigger INVENTORY_CHANGED = new Trigger();
    public static final Trigger RECIPE_CRAFTED = new Trigger();
    public static final Trigger CHANGED_DIMENSION = new Trigger();

    public static final class Trigger {
        private void fire(ServerPlayer player, String subject) {
            if (!player.getAdvancements().isListening()) return;
            for (AdvancementHolder advancement : player.getServer().getAdvancements().getAllAdvancements())
                for (Map.Entry<String, Criterion> criterion : advancement.value().criteria().entrySet())
                    if (criterion.getValue().trigger() == this && (criterion.getValue().subject().isEmpty() || criterion.getValue().subject().equals(subject)))
                        player.getAdvancements().award(advancement, criterion.getKey());
        }

        public void trigger(ServerPlayer player) { fire(player, ""); }

        public void trigger(ServerPlayer player, Inventory inventory, ItemStack stack) {
            fire(player, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }

        public void trigger(ServerPlayer player, ResourceLocation recipe, List<ItemStack> ingredients) { fire(player, recipe.toString()); }

        public void trigger(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) { fire(player, to.location().toString()); }
    }
}
