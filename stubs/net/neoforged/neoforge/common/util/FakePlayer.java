// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A server player driven by code: no client, no chat, not ticked by itself. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
        this.connection = new FakePlayerNetHandler();
    }

    @Override
    public void sendSystemMessage(Component message, boolean overlay) {}

    @Override
    public void tick() {}

    /** The connection of a fake player (FakePlayerNetworkMixin targets it by name). */
    private static class FakePlayerNetHandler extends ServerGamePacketListenerImpl {
    }
}
