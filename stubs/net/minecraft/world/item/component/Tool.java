// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Mining behaviour: the first rule that holds the block decides speed and/or drops. */
public record Tool(List<Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    public record Rule(Predicate<BlockState> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
        public static Rule deniesDrops(TagKey<Block> tag) { return new Rule(state -> state.is(tag), Optional.empty(), Optional.of(false)); }
        public static Rule minesAndDrops(TagKey<Block> tag, float speed) { return new Rule(state -> state.is(tag), Optional.of(speed), Optional.of(true)); }
        /**
         * The game's version of this factory takes a list of blocks; this stub takes a single
         * block.
         */
        public static Rule minesAndDrops(Block block, float speed) { return new Rule(state -> state.is(block), Optional.of(speed), Optional.of(true)); }
        public static Rule overrideSpeed(TagKey<Block> tag, float speed) { return new Rule(state -> state.is(tag), Optional.of(speed), Optional.empty()); }
    }

    public float getMiningSpeed(BlockState state) {
        for (Rule rule : rules) if (rule.speed.isPresent() && rule.blocks.test(state)) return rule.speed.get();
        return defaultMiningSpeed;
    }

    public boolean isCorrectForDrops(BlockState state) {
        for (Rule rule : rules) if (rule.correctForDrops.isPresent() && rule.blocks.test(state)) return rule.correctForDrops.get();
        return false;
    }
}
