// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

/** The server of a singleplayer world, run by the client on a thread of its own (runServer); it holds the world folder's lock until it stops. */
public class IntegratedServer extends MinecraftServer {
    private final LevelStorageSource.LevelStorageAccess storage;

    public IntegratedServer(LevelStorageSource.LevelStorageAccess storage, Path world, Collection<ResourceKey<Level>> dimensions) {
        super(world, dimensions);
        this.storage = storage;
    }

    @Override
    public boolean isSingleplayer() { return true; }

    @Override
    public void stopServer() {
        super.stopServer();
        try {
            storage.close();
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Could not unlock the world folder", exception);
        }
    }
}
