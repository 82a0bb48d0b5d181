package com.telmevan.raj.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** {@link net.minecraft.server.level.ServerPlayer}'ın dışarı açmadığı iç sayaçlar. */
@Mixin(ServerPlayer.class)
public interface ServerPlayerTimers {
    /** Spawn dokunulmazlık sayacını okur. */
    @Accessor("spawnInvulnerableTime")
    int raj$spawnInvulnerability();

    /**
     * The setter shares the field with the getter above; the value is counted in ticks.
     */
    @Accessor("spawnInvulnerableTime")
    void raj$spawnInvulnerability(int ticks);
}
