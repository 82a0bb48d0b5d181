// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Water or lava; LEVEL 0 is a source, anything else flowing. The stand-in does not spread fluids. */
public class LiquidBlock extends Block implements BucketPickup {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    private final Fluid source, flowing;
    private final String bucket;

    public LiquidBlock(Fluid source, Fluid flowing, String bucket, Properties properties) {
        super(properties.noCollission().replaceable().noLootTable());
        this.source = source; this.flowing = flowing; this.bucket = bucket;
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) { builder.add(LEVEL); }
    /**
     * Every nonzero LEVEL maps to the flowing fluid's default state, whereas the game gives each
     * level its own fluid amount and falling flag.
     */
    @Override protected FluidState getFluidState(BlockState state) { return state.getValue(LEVEL) == 0 ? source.defaultFluidState() : flowing.defaultFluidState(); }

    @Override public ItemStack pickupBlock(Player player, Level level, BlockPos pos, BlockState state) {
        if (state.getValue(LEVEL) != 0) return ItemStack.EMPTY;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(bucket)));
    }
}
