// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class RenderPlayerEvent extends PlayerEvent {
    protected RenderPlayerEvent(Player player) { super(player); }

    /** Posted before a player is drawn; cancelling skips drawing that player. */
    public static class Pre extends RenderPlayerEvent implements ICancellableEvent {
        public Pre(Player player) { super(player); }
    }
}
