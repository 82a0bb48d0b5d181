// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Opens a world folder of the client's saves directory on an integrated server. */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** Locks the world and loads it; onCancel runs instead when the world cannot be opened. */
    public void openWorld(String levelId, Runnable onCancel) {
        LevelStorageSource.LevelStorageAccess access;
        try {
            access = levelSource.validateAndCreateAccess(levelId);
        } catch (Exception exception) {
            LogUtils.getLogger().warn("Could not open world {}", levelId, exception);
            onCancel.run();
            return;
        }
        minecraft.doWorldLoad(access, new PackRepository(), new WorldStem(), false);
    }
}
