/*
 * Mixin generates getters for PlayerList's private players list and playersByUUID map, used by
 * casting a PlayerList to this interface. Both return the server's own collections, so edits
 * should keep the list and the map in step.
 */
package com.telmevan.raj.mixin;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** {@link net.minecraft.server.players.PlayerList}'in dışarı açmadığı iç listeleri. */
@Mixin(PlayerList.class)
public interface PlayerListAccessor {
    @Accessor("players")
    List<ServerPlayer> raj$players();

    @Accessor("playersByUUID")
    Map<UUID, ServerPlayer> raj$playersByUUID();
}
