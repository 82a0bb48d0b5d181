// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    BlockState(Block block, Map<Property<?>, Comparable<?>> values) { super(block, values); }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + getBlock());
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + getBlock());
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(getValues());
        values.put(property, value);
        return getBlock().getStateDefinition().state(values);
    }

    /** Turns every facing property of the state. */
    public BlockState rotate(Rotation rotation) {
        // Here every direction property is turned. In the game, each block's own rotate decides,
        // and by default the state stays unchanged.
        BlockState state = this;
        for (Property<?> property : getProperties())
            if (property.getValueClass() == Direction.class) {
                @SuppressWarnings("unchecked") Property<Direction> facing = (Property<Direction>) property;
                Direction turned = rotation.rotate(getValue(facing));
                if (facing.getPossibleValues().contains(turned)) state = state.setValue(facing, turned);
            }
        return state;
    }
}
