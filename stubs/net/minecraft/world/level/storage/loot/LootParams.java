// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.storage.loot;

import java.util.Random;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The context of a loot roll: here only a random drawn from the level's. */
public class LootParams {
    final Random random;

    private LootParams(Random random) { this.random = random; }

    public static class Builder {
        private final ServerLevel level;

        public Builder(ServerLevel level) { this.level = level; }

        public LootParams create(LootContextParamSet params) { return new LootParams(new Random(level.getRandom().nextInt(Integer.MAX_VALUE))); }
    }
}
