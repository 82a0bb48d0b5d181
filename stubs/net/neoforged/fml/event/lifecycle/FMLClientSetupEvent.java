// Stand-in for NeoForge 21.1 / FML (the loader): only what the raj mod calls, with plain behaviour.
package net.neoforged.fml.event.lifecycle;

/** Posted by the client host on the mod bus once, before the first screen opens. */
public class FMLClientSetupEvent extends net.neoforged.bus.api.Event {
    public FMLClientSetupEvent() {}
}
