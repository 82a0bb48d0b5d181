// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Items that cannot be used again until a tick count has passed. */
public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return ends.getOrDefault(item, 0) > tickCount; }
    public void tick() { tickCount++; ends.values().removeIf(end -> end <= tickCount); }
}
