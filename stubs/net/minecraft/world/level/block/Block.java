// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2, UPDATE_ALL = 3, UPDATE_KNOWN_SHAPE = 16;
    private final StateDefinition stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder builder = new StateDefinition.Builder(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder builder) { }
    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public StateDefinition getStateDefinition() { return stateDefinition; }
    public final BlockState defaultBlockState() { return defaultState; }

    /** This block's default state with every property that the given state shares copied over. */
    public final BlockState withPropertiesOf(BlockState other) {
        BlockState state = defaultState;
        for (Property<?> property : other.getProperties()) if (state.hasProperty(property)) state = copy(state, other, property);
        return state;
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState to, BlockState from, Property<T> property) { return to.setValue(property, from.getValue(property)); }

    @Override public Item asItem() { return Item.byBlock(this); }

    /** The state placed for a player: facing blocks turn toward the player. Null refuses the placement. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        // The game's Block.getStateForPlacement returns the default state unchanged; this stub
        // turns every block with HORIZONTAL_FACING to face the player without an override of its
        // own.
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite()) : state;
    }

    /** After placement: two-block blocks add their other half here. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { }

    /** After a player broke the block with the right tool: it drops its items. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) { dropResources(state, level, pos, blockEntity, player, tool); }

    public ItemStack getCloneItemStack(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    /** What the block leaves when broken with the given tool (empty if the tool is needed and wrong). */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // The game checks the tool before playerDestroy and rolls the block's loot table here;
        // this stub checks the tool itself, so a null tool gives nothing for a block that needs
        // one.
        if (state.requiresCorrectToolForDrops() && (tool == null || !tool.isCorrectToolForDrops(state))) return List.of();
        return state.getBlock().drops(state, level == null ? new Random() : level.random);
    }

    protected List<ItemStack> drops(BlockState state, Random random) {
        String id = properties.dropItem();
        if ("".equals(id)) return List.of();
        Item item = id == null ? asItem() : BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        ItemStack stack = new ItemStack(item, properties.dropCount(random));
        return stack.isEmpty() ? List.of() : new ArrayList<>(List.of(stack));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) getDrops(state, server, pos, blockEntity, entity, tool).forEach(stack -> popResource(level, pos, stack));
    }

    /** Drops the stack as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        // The game adds a small random offset and checks the doTileDrops game rule; this stub
        // drops at the exact centre every time.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, stack));
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
