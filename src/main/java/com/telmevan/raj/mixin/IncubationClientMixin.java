package com.telmevan.raj.mixin;

import com.telmevan.raj.ActorIncubation;
import com.telmevan.raj.RajIncubationScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public final class IncubationClientMixin {
    // When the client closes during an incubation run, stop the integrated
    // server, keep the incubation screen's state and end the run.
    @Inject(method = "destroy", at = @At("HEAD"))
    private void raj$saveIncubationBeforeExit(CallbackInfo callback) {
        Minecraft minecraft = (Minecraft)(Object)this;
        // Ordinary closes, and closes with no integrated server, pass through unchanged.
        if (!ActorIncubation.running || minecraft.getSingleplayerServer() == null) return;
        ActorIncubation.stopping = true;
        // halt(true) waits for the server thread to end before the screen state is kept and the
        // run finishes.
        minecraft.getSingleplayerServer().halt(true);
        RajIncubationScreen.preserveOnExit();
        ActorIncubation.finish();
    }

    // For a requested incubation, stop the world load before the memory channel
    // opens, so the client never logs in, and show the incubation screen instead.
    @Inject(method = "doWorldLoad", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerConnectionListener;startMemoryChannel()Ljava/net/SocketAddress;"), cancellable = true)
    private void raj$incubationWithoutLogin(LevelStorageSource.LevelStorageAccess world,
        PackRepository packs, WorldStem stem, boolean fresh, CallbackInfo callback) {
        if (!ActorIncubation.requested) return;
        // Only the world the incubation screen is loading runs as an incubation.
        if (!RajIncubationScreen.loadingWorld(world.getLevelId())) {
            // A request made for a different world is dropped, and that world loads normally.
            ActorIncubation.finish();
            return;
        }
        Minecraft minecraft = (Minecraft)(Object)this;
        ActorIncubation.begin(minecraft.getSingleplayerServer());
        RajIncubationScreen.showRunning();
        // At this point the integrated server is already running, so cancelling leaves it running
        // with no client connected.
        callback.cancel();
    }
}
