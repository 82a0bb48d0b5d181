// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.neoforge.event;

public abstract class OnDatapackSyncEvent extends net.neoforged.bus.api.Event {
}
