// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.Collection;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** The server of a singleplayer world, run by the client on a thread of its own (runServer). */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path world, Collection<ResourceKey<Level>> dimensions) {
        super(world, dimensions);
    }

    @Override
    public boolean isSingleplayer() { return true; }
}
