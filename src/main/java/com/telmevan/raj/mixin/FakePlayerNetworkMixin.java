package com.telmevan.raj.mixin;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;

/**
 * remap is off because the target is a NeoForge class whose names are not mapped.
 */
@Mixin(targets = "net.neoforged.neoforge.common.util.FakePlayer$FakePlayerNetHandler",
    remap = false)
public abstract class FakePlayerNetworkMixin {
    /**
     * A fake player's connection has no client, so it reports no payload
     * channel as supported.
     */
    public boolean hasChannel(ResourceLocation payloadId) { return false; }
}
