// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    // Overridden by the block kinds that behave differently; the states call these.
    protected FluidState getFluidState(BlockState state) { return net.minecraft.world.level.material.Fluids.EMPTY.defaultFluidState(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Here the shape is one of three fixed shapes, chosen by the flags. In the game, a block
        // with collision uses its own shape, which is a full cube by default.
        return !properties.collision ? VoxelShape.EMPTY : properties.fullCube ? VoxelShape.BLOCK : VoxelShape.PARTIAL;
    }
    protected boolean isFaceSturdy(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return getCollisionShape(state, level, pos).isFull(); }
    protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) { }
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION; }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }

    /** Block settings: hardness, tool need, shape, light and what it drops (null = itself, "" = nothing). */
    public static class Properties {
        float destroyTime, explosionResistance;
        boolean requiresTool, collision = true, fullCube = true, opaque = true, replaceable, randomTicks, air, signal;
        int light;
        String drops;
        int dropMin = 1, dropMax = 1;

        public static Properties of() { return new Properties(); }
        public Properties strength(float destroyTime, float resistance) { this.destroyTime = destroyTime; explosionResistance = resistance; return this; }
        public Properties strength(float value) { return strength(value, value); }
        public Properties instabreak() { return strength(0F); }
        public Properties requiresCorrectToolForDrops() { requiresTool = true; return this; }
        public Properties noCollission() { collision = false; fullCube = false; opaque = false; return this; }
        public Properties partial() { fullCube = false; opaque = false; return this; }
        public Properties noOcclusion() { opaque = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties randomTicks() { randomTicks = true; return this; }
        /**
         * Here this also makes the block replaceable, without collision and without drops. The
         * game's air() sets only the air flag, and blocks chain the other settings themselves.
         */
        public Properties air() { air = true; replaceable = true; return noCollission().noLootTable(); }
        public Properties signal() { signal = true; return this; }
        /**
         * Here every state of the block has the same light level. The game takes a function of the
         * state, so that, for example, only lit furnaces glow.
         */
        public Properties lightLevel(int light) { this.light = light; return this; }
        public Properties noLootTable() { drops = ""; return this; }
        public Properties drops(String item, int min, int max) { drops = item; dropMin = min; dropMax = max; return this; }
        public Properties drops(String item) { return drops(item, 1, 1); }
        public String dropItem() { return drops; }
        public int dropCount(Random random) { return dropMin + (dropMax > dropMin ? random.nextInt(dropMax - dropMin + 1) : 0); }
    }

    public abstract static class BlockStateBase {
        private final Block block;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Collections.unmodifiableMap(values); }

        private BlockState self() { return (BlockState) this; }
        private Properties props() { return block.properties(); }

        public Block getBlock() { return block; }
        public boolean is(Block other) { return block == other; }
        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }
        public Stream<TagKey<Block>> getTags() { return BuiltInRegistries.BLOCK.wrapAsHolder(block).tags(); }

        public Map<Property<?>, Comparable<?>> getValues() { return values; }
        public Collection<Property<?>> getProperties() { return values.keySet(); }
        public <T extends Comparable<T>> boolean hasProperty(Property<T> property) { return values.containsKey(property); }
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
            return property.getValueClass().cast(value);
        }

        public boolean isAir() { return props().air; }
        public boolean canBeReplaced() { return props().replaceable; }
        public boolean requiresCorrectToolForDrops() { return props().requiresTool; }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props().destroyTime; }
        public float getExplosionResistance() { return props().explosionResistance; }
        public boolean hasBlockEntity() { return block instanceof EntityBlock; }
        public boolean isRandomlyTicking() { return props().randomTicks; }
        public boolean isSignalSource() { return props().signal; }
        public int getLightEmission(BlockGetter level, BlockPos pos) { return props().light; }
        public FluidState getFluidState() { return block.getFluidState(self()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(self(), level, pos); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos).isFull(); }
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) { return block.isFaceSturdy(self(), level, pos, side); }
        public boolean canOcclude() { return props().opaque; }
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return props().opaque && isCollisionShapeFullBlock(level, pos); }
        public boolean canSurvive(BlockGetter level, BlockPos pos) { return block.canSurvive(self(), level, pos); }
        /** Neighbours that can no longer stand where they are (torches, plants, door halves...) break and drop. */
        public void updateNeighbourShapes(Level level, BlockPos pos, int flags) {
            for (Direction side : Direction.values()) {
                BlockPos neighbor = pos.relative(side);
                // Here the flags are ignored, and any neighbour that fails canSurvive is destroyed
                // with drops. The game instead asks each neighbour's updateShape for its new
                // state.
                if (!level.isOutsideBuildHeight(neighbor) && !level.getBlockState(neighbor).canSurvive(level, neighbor)) level.destroyBlock(neighbor, true);
            }
        }
        public void randomTick(ServerLevel level, BlockPos pos, Random random) { block.randomTick(self(), level, pos, random); }
        /**
         * This does nothing here, while the game passes the attack on to the block.
         */
        public void attack(Level level, BlockPos pos, Player player) { }
        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) { return block.useItemOn(stack, self(), level, hit.getBlockPos(), player, hand, hit); }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return block.useWithoutItem(self(), level, hit.getBlockPos(), player, hit); }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private static String name(Property property, Comparable value) { return property.getName(value); }

        @Override public String toString() {
            StringBuilder text = new StringBuilder("Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}");
            if (!values.isEmpty()) {
                text.append('[');
                values.forEach((property, value) -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",").append(property.getName()).append('=').append(name(property, value)));
                text.append(']');
            }
            return text.toString();
        }
    }
}
