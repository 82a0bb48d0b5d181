/*
 * Finds the nearest loaded furnace or blast furnace around the anchor whose input slot holds a
 * large ore stack, then queues it through ActorEngine.queueFurnace. apply collects candidates from
 * chunks that are already loaded and sorts them by distance. It then passes each one to smelt
 * until one succeeds, so at most one furnace is queued per run. smelt is public and repeats its
 * own loaded-state and stack checks, so it can safely be called directly on any furnace.
 */
package com.telmevan.raj.anomalies;

import com.telmevan.raj.ActorEngine;
import com.telmevan.raj.Anomaly;
import com.telmevan.raj.Terrain;
import com.telmevan.raj.Visibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class InstantSmeltAnomaly extends Anomaly {
    public InstantSmeltAnomaly() {
        super(new Definition(
                "instant_smelt",
                "Furnace assistance",
                Trigger.PERIODIC,
                1.0D,
                1200,
                64,
                24,
                true
        ));
    }

    @Override
    protected Result apply(Context context) {
        ServerLevel level = context.player().serverLevel();
        List<AbstractFurnaceBlockEntity> candidates = new ArrayList<>();
        int radius = definition().searchRadius();
        // Shifting by 4 converts block coordinates to chunk coordinates and rounds toward negative
        // infinity, so x = -1 maps to chunk -1 rather than 0. The loops therefore cover every
        // chunk the search square touches.
        int minChunkX = (context.anchor().getX() - radius) >> 4;
        int maxChunkX = (context.anchor().getX() + radius) >> 4;
        int minChunkZ = (context.anchor().getZ() - radius) >> 4;
        int maxChunkZ = (context.anchor().getZ() + radius) >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // getChunkNow returns a chunk only if it is already loaded and null otherwise, so
                // the scan never forces chunks to load and simply skips unloaded ones.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }

                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    // Smokers and any other furnace types are left out. The distance test is
                    // spherical: with a radius of 24, a furnace is kept when its squared distance
                    // is at most 576, which drops the corners of the chunk square. The radius is
                    // widened to double before squaring.
                    if ((entity instanceof FurnaceBlockEntity || entity instanceof BlastFurnaceBlockEntity)
                            && entity.getBlockPos().distSqr(context.anchor()) <= (double) radius * radius) {
                        candidates.add((AbstractFurnaceBlockEntity) entity);
                    }
                }
            }
        }

        // Nearest first, so the closest eligible furnace is tried before any farther one.
        candidates.sort(Comparator.comparingDouble(furnace -> furnace.getBlockPos().distSqr(context.anchor())));

        for (AbstractFurnaceBlockEntity furnace : candidates) {
            Result result = smelt(context, furnace);
            if (result.applied()) {
                return result;
            }
        }

        return Result.skip("No loaded furnace has at least 16 ore/raw items and room for the complete result");
    }

    public Result smelt(Context context, AbstractFurnaceBlockEntity furnace) {
        ServerLevel level = context.player().serverLevel();
        BlockPos pos = furnace.getBlockPos();
        // The identity comparison rejects a furnace whose block entity was removed or replaced at
        // that position after it was collected.
        if (!Visibility.loaded(level, pos) || level.getBlockEntity(pos) != furnace) {
            return Result.skip("The furnace is not loaded");
        }

        ItemStack input = furnace.getItem(0);
        // Slot 0 is the furnace input. The count must lie between 16 and the definition's change
        // limit, inclusive, and the item must pass Terrain.ore.
        if (input.getCount() < 16 || input.getCount() > definition().maximumChanges() || !Terrain.ore(input)) {
            return Result.skip("The furnace does not contain a large ore stack");
        }

        boolean queued = ActorEngine.queueFurnace(
                context.data(),
                context.player(),
                pos
        );
        // A false return from queueFurnace becomes a skip, which lets apply move on to the next
        // candidate.
        return queued
                ? Result.changed(1, "Queued furnace assistance")
                : Result.skip("A furnace job is already pending or the actor queue is full");
    }
}
