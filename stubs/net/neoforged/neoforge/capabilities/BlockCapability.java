// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block lookup (T from a block, with context C such as the side): the first registered provider that answers. */
public final class BlockCapability<T, C> {
    @FunctionalInterface
    public interface Provider<T, C> {
        T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
    }

    private final List<Provider<T, C>> providers = new CopyOnWriteArrayList<>();

    public void register(Provider<T, C> provider) { providers.add(provider); }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        for (Provider<T, C> provider : providers) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) return found;
        }
        return null;
    }
}
