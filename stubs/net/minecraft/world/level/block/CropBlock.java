// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Grows one age step now and then on farmland; ripe it drops its product and seeds, unripe only a seed. */
public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final String product;

    public CropBlock(Properties properties, String product) { super(properties); this.product = product; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) { builder.add(AGE); }
    @Override protected boolean mayPlaceOn(BlockState below) { return below.getBlock() instanceof FarmBlock; }

    public int getMaxAge() { return 7; }
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    /**
     * Ages above 7 are clamped to 7 here, whereas the game's setValue rejects a value outside the
     * property's range.
     */
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, Math.min(age, getMaxAge())); }

    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        // Growth is a flat one in three chance per random tick, ignoring the light level and
        // farmland moisture that the game's crop weighs.
        if (!isMaxAge(state) && random.nextInt(3) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_CLIENTS);
    }

    @Override protected List<ItemStack> drops(BlockState state, Random random) {
        List<ItemStack> drops = new ArrayList<>();
        if (isMaxAge(state)) drops.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(product))));
        drops.add(new ItemStack(asItem(), isMaxAge(state) ? 1 + random.nextInt(3) : 1));
        return drops;
    }
}
